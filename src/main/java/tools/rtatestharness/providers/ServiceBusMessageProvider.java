/*
 * Opens two service bus connections, using the host and ports read from a properties file.
 * Requests and their replies go over the outbound client, and messages the bus pushes arrive on
 * the inbound client. connectToServiceBus has to run before the send methods, which otherwise fail
 * at once. A failure to read the file, to connect or to complete a request is wrapped in an
 * ErrorDetailsException and given to ApplicationStatusProvider. Connection changes and broadcasts
 * reach the handlers on the JavaFX application thread.
 */
package tools.rtatestharness.providers;

import common.io.ErrorDetailsException;

import generated.proto.gateway.DomainOptionProto;
import generated.proto.gateway.ServiceBusMessageProto;
import generated.proto.gateway.ServiceBusMessageProto.ServiceBusMessage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;

import net.ellazo.ProtobufMessageClient;
import net.ellazo.ProtobufMessageClientConnectionListener;

/**
 * Holds the two connections to the service bus: the outbound one carries this harness's requests
 * and their replies, the inbound one the messages that the bus broadcasts.
 */
public class ServiceBusMessageProvider extends AbstractProvider<ServiceBusMessageProvider.ServiceBusMessageUpdateHandler> {

    /** The host and the two ports of the service bus. */
    public static final String PROPERTIES_FILE = "config/tools/rtatestharness/rtatestapp.properties";

    private static ServiceBusMessageProvider instance = null;

    private ProtobufMessageClient<ServiceBusMessage> inboundClient;
    private ProtobufMessageClient<ServiceBusMessage> outboundClient;

    public interface ServiceBusMessageUpdateHandler {
        void onInboundConnectionStatusChange(boolean connected);

        void onOutboundConnectionStatusChange(boolean connected);

        void onBroadcastMessage(ServiceBusMessage message, CompletableFuture<ServiceBusMessage> futureResponse);
    }

    private ServiceBusMessageProvider() {
    }

    public static synchronized ServiceBusMessageProvider getInstance() {
        if (instance == null) {
            instance = new ServiceBusMessageProvider();
        }
        return instance;
    }

    public void connectToServiceBus() {
        Properties properties = new Properties();
        // The path is relative, so it resolves against the working directory; if the file cannot
        // be read, no client is made and both clients stay null.
        try (InputStream in = new FileInputStream(PROPERTIES_FILE)) {
            properties.load(in);
        } catch (IOException e) {
            ApplicationStatusProvider.getInstance().onException(new ErrorDetailsException("Failed to read " + PROPERTIES_FILE + ".", e));
            return;
        }
        String host = properties.getProperty("serviceBus.host");
        // The port property must hold a decimal integer; otherwise Integer.parseInt throws
        // NumberFormatException, and nothing here catches it.
        inboundClient = createClient(host, properties.getProperty("serviceBus.inboundPort"), true);
        // The sendResponse flag is ignored. A handler may complete futureResponse with a reply,
        // which the client then writes back to the bus; if no handler completes it, nothing is
        // sent.
        inboundClient.setMessageHandler((message, sendResponse) -> {
            CompletableFuture<ServiceBusMessage> futureResponse = new CompletableFuture<>();
            Platform.runLater(() -> executeHandlers(handler -> handler.onBroadcastMessage(message, futureResponse)));
            return futureResponse;
        });
        outboundClient = createClient(host, properties.getProperty("serviceBus.outboundPort"), false);
        // The two connects are independent: a failed inbound connect is reported and the outbound
        // one is still tried.
        connect(inboundClient, "inbound");
        connect(outboundClient, "outbound");
    }

    public void disconnectFromServiceBus() {
        // Disconnecting an open client makes its listener report a disconnected status to the
        // handlers.
        if (inboundClient != null) {
            inboundClient.disconnect();
            outboundClient.disconnect();
        }
    }

    /**
     * False before connectToServiceBus and after the outbound connection has been closed or lost.
     */
    public boolean isConnectedToOutboundMessageClient() {
        return outboundClient != null && outboundClient.isConnected();
    }

    public CompletableFuture<ServiceBusMessage> sendDomainOptionsRequestMessage() {
        return send(ServiceBusMessage.newBuilder()
                .setDomainOptionsRequest(ServiceBusMessageProto.DomainOptionsRequest.getDefaultInstance()).build(),
                "the list of Real-Time Assessments");
    }

    public CompletableFuture<ServiceBusMessage> sendStartSessionRequestMessage(DomainOptionProto.DomainOption domainOption) {
        return send(ServiceBusMessage.newBuilder().setStartSessionRequest(domainOption).build(),
                "a session for " + domainOption.getDomainName());
    }

    public CompletableFuture<ServiceBusMessage> sendActiveSessionsRequestMessage() {
        return send(ServiceBusMessage.newBuilder()
                .setActiveSessionsRequest(ServiceBusMessageProto.ActiveSessionsRequest.getDefaultInstance()).build(),
                "the list of sessions");
    }

    /**
     * A failed request is also reported to the ApplicationStatusProvider.
     */
    private CompletableFuture<ServiceBusMessage> send(ServiceBusMessage message, String requested) {
        CompletableFuture<ServiceBusMessage> reply;
        // Without a client, the reply fails at once and is still reported below.
        if (outboundClient == null) {
            reply = new CompletableFuture<>();
            reply.completeExceptionally(new IOException("Not connected to the service bus."));
        } else {
            reply = outboundClient.send(message);
        }
        // whenComplete returns a new future with the same outcome, so callers still see the
        // failure. The report runs on the thread that completes the reply, or here if the reply
        // has already failed.
        return reply.whenComplete((msg, t) -> {
            if (t != null) {
                ApplicationStatusProvider.getInstance().onException(new ErrorDetailsException("Failed to request " + requested + " from the service bus.", t));
            }
        });
    }

    private ProtobufMessageClient<ServiceBusMessage> createClient(String host, String port, boolean inbound) {
        ProtobufMessageClient<ServiceBusMessage> client = new ProtobufMessageClient<>(host, Integer.parseInt(port), ServiceBusMessage.parser());
        client.addConnectionListener(new ProtobufMessageClientConnectionListener<ServiceBusMessage>() {
            @Override public void connectionOpened(ProtobufMessageClient<ServiceBusMessage> client) {
                onConnectionStatusChange(inbound, true);
            }

            // connectionClosed follows disconnect, and onConnectionLost follows the other side
            // ending the connection; both report disconnected, so handlers cannot tell them apart.
            @Override public void connectionClosed(ProtobufMessageClient<ServiceBusMessage> client) {
                onConnectionStatusChange(inbound, false);
            }

            @Override public void onConnectionLost(ProtobufMessageClient<ServiceBusMessage> client) {
                onConnectionStatusChange(inbound, false);
            }
        });
        return client;
    }

    private void connect(ProtobufMessageClient<ServiceBusMessage> client, String name) {
        try {
            client.connect();
        } catch (IOException e) {
            ApplicationStatusProvider.getInstance().onException(new ErrorDetailsException("Failed to open the " + name + " connection to the service bus.", e));
        }
    }

    /**
     * Listener calls come from the connecting thread or the client's reader thread, so the handler
     * calls are moved to the JavaFX thread; inbound selects which handler method is called.
     */
    private void onConnectionStatusChange(boolean inbound, boolean connected) {
        Platform.runLater(() -> executeHandlers(handler -> {
            if (inbound) {
                handler.onInboundConnectionStatusChange(connected);
            } else {
                handler.onOutboundConnectionStatusChange(connected);
            }
        }));
    }
}
