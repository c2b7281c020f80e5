/*
 * Exercises ProtobufMessageClient against a ServerSocket on a free loopback port, with the test
 * thread acting as the other side: it reads the client's delimited writes and writes replies and
 * pushed messages back. One test checks that replies complete sends in order and that a pushed
 * message gets its handler's response. The other checks that a loss fails pending sends, and which
 * listener calls a loss and a disconnect produce.
 */
package net.ellazo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import generated.proto.gateway.DomainSessionProto.DomainSession;
import generated.proto.gateway.ServiceBusMessageProto.ServiceBusMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ProtobufMessageClientTest {

    /**
     * Only the session id is set, so two messages are equal exactly when their ids match.
     */
    private static ServiceBusMessage message(int id) {
        return ServiceBusMessage.newBuilder().setDomainSession(DomainSession.newBuilder().setDomainSessionId(id)).build();
    }

    private static ProtobufMessageClient<ServiceBusMessage> client(ServerSocket server) {
        return new ProtobufMessageClient<>("localhost", server.getLocalPort(), ServiceBusMessage.parser());
    }

    @Test
    void repliesCompleteTheSendsInOrderAndAPushedMessageGetsItsResponseWrittenBack() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 1 is enough for the one client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ProtobufMessageClient<ServiceBusMessage> client = client(server);
            // The client passes true for sendResponse on pushed messages, so pushed id 3 is
            // answered with id 103.
            client.setMessageHandler((message, sendResponse) ->
                    sendResponse ? CompletableFuture.completedFuture(message(message.getDomainSession().getDomainSessionId() + 100)) : null);
            client.connect();
            try (Socket peer = server.accept()) {
                // Limits each blocking read to five seconds, so a missing write fails the test
                // instead of hanging it.
                peer.setSoTimeout(5000);
                InputStream in = peer.getInputStream();
                OutputStream out = peer.getOutputStream();
                CompletableFuture<ServiceBusMessage> first = client.send(message(1));
                CompletableFuture<ServiceBusMessage> second = client.send(message(2));
                assertEquals(message(1), ServiceBusMessage.parseDelimitedFrom(in));
                assertEquals(message(2), ServiceBusMessage.parseDelimitedFrom(in));
                message(11).writeDelimitedTo(out);
                message(12).writeDelimitedTo(out);
                assertEquals(message(11), first.get(5, TimeUnit.SECONDS));
                assertEquals(message(12), second.get(5, TimeUnit.SECONDS));

                // Both sends have been answered, so the pending queue is empty and id 3 is treated
                // as pushed.
                message(3).writeDelimitedTo(out);
                assertEquals(message(103), ServiceBusMessage.parseDelimitedFrom(in));
            } finally {
                client.disconnect();
            }
        }
    }

    @Test
    void aLostConnectionFailsThePendingSendsAndOnlyALossFiresOnConnectionLost() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ProtobufMessageClient<ServiceBusMessage> client = client(server);
            List<String> events = new CopyOnWriteArrayList<>();
            CompletableFuture<Void> lost = new CompletableFuture<>();
            client.addConnectionListener(new ProtobufMessageClientConnectionListener<ServiceBusMessage>() {
                @Override public void connectionOpened(ProtobufMessageClient<ServiceBusMessage> c) { events.add("opened"); }
                @Override public void connectionClosed(ProtobufMessageClient<ServiceBusMessage> c) { events.add("closed"); }
                @Override public void onConnectionLost(ProtobufMessageClient<ServiceBusMessage> c) { events.add("lost"); lost.complete(null); }
            });

            client.connect();
            CompletableFuture<ServiceBusMessage> pending;
            // Closing the peer after it reads the request makes the client's read reach end of
            // stream, which fails the pending send and fires onConnectionLost.
            try (Socket peer = server.accept()) {
                pending = client.send(message(1));
                ServiceBusMessage.parseDelimitedFrom(peer.getInputStream());
            }
            assertThrows(ExecutionException.class, () -> pending.get(5, TimeUnit.SECONDS));
            // The listener runs on the reader thread after the pending sends have failed, so
            // waiting on it makes sure the loss has finished before the checks.
            lost.get(5, TimeUnit.SECONDS);
            assertFalse(client.isConnected());
            assertTrue(client.send(message(2)).isCompletedExceptionally());

            client.connect();
            try (Socket peer = server.accept()) {
                // Disconnecting before the peer closes clears the socket first, so the reader's
                // later close finds nothing open and no second "lost" is recorded.
                client.disconnect();
            }
            assertEquals(List.of("opened", "lost", "opened", "closed"), events);
        }
    }
}
