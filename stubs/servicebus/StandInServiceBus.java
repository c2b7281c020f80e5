/*
 * A stand-in for the service bus, another program that is not here. It serves just what the
 * harness asks of the bus: the course list, read afresh from a course file on each request, new
 * sessions, which it keeps and broadcasts on every inbound connection, and the list of its sessions.
 */
package servicebus;

import com.google.protobuf.TextFormat;

import generated.proto.gateway.DomainOptionsReplyProto.DomainOptionsReply;
import generated.proto.gateway.DomainSessionProto.DomainSession;
import generated.proto.gateway.ServiceBusMessageProto.ActiveSessionsReply;
import generated.proto.gateway.ServiceBusMessageProto.ServiceBusMessage;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import tools.rtatestharness.providers.ServiceBusMessageProvider;

public class StandInServiceBus implements Closeable {

    private final Path courseFile;
    private final ServerSocket inboundServer;
    private final ServerSocket outboundServer;
    private final List<Socket> inboundConnections = new CopyOnWriteArrayList<>();
    private final List<Socket> outboundConnections = new CopyOnWriteArrayList<>();
    private final List<DomainSession> sessions = new CopyOnWriteArrayList<>();

    /** Listens on the ports of the harness's properties file. */
    public StandInServiceBus(Path courseFile) throws IOException {
        this.courseFile = courseFile;
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(ServiceBusMessageProvider.PROPERTIES_FILE)) {
            properties.load(in);
        }
        InetAddress host = InetAddress.getByName(properties.getProperty("serviceBus.host"));
        inboundServer = new ServerSocket(Integer.parseInt(properties.getProperty("serviceBus.inboundPort")), 50, host);
        outboundServer = new ServerSocket(Integer.parseInt(properties.getProperty("serviceBus.outboundPort")), 50, host);
        accept(inboundServer, inboundConnections, null);
        accept(outboundServer, outboundConnections, this::answer);
    }

    /** Usage: StandInServiceBus COURSE_FILE */
    public static void main(String[] args) throws IOException {
        new StandInServiceBus(Paths.get(args[0]));
        System.out.println("The stand-in service bus is listening; courses from " + args[0]);
    }

    @Override
    public void close() throws IOException {
        inboundServer.close();
        outboundServer.close();
        for (Socket connection : inboundConnections) {
            connection.close();
        }
        for (Socket connection : outboundConnections) {
            connection.close();
        }
    }

    /** Keeps each connection that the server accepts and hands it to onConnection, if any, on its own thread. */
    private void accept(ServerSocket server, List<Socket> connections, Consumer<Socket> onConnection) {
        new Thread(() -> {
            try {
                while (true) {
                    Socket connection = server.accept();
                    connections.add(connection);
                    if (onConnection != null) {
                        new Thread(() -> onConnection.accept(connection)).start();
                    }
                }
            } catch (IOException e) {
                // The server was closed.
            }
        }).start();
    }

    /** Answers each request of an outbound connection, in order, until it or the server closes. */
    private void answer(Socket connection) {
        try (connection) {
            ServiceBusMessage request;
            while ((request = ServiceBusMessage.parseDelimitedFrom(connection.getInputStream())) != null) {
                reply(request).writeDelimitedTo(connection.getOutputStream());
            }
        } catch (IOException e) {
            System.err.println("Outbound connection ended: " + e);
        }
    }

    private ServiceBusMessage reply(ServiceBusMessage request) throws IOException {
        ServiceBusMessage.Builder reply = ServiceBusMessage.newBuilder();
        switch (request.getPayloadCase()) {
            case DOMAIN_OPTIONS_REQUEST:
                DomainOptionsReply.Builder options = DomainOptionsReply.newBuilder();
                TextFormat.merge(Files.readString(courseFile), options);
                return reply.setDomainOptionsReply(options).build();
            case START_SESSION_REQUEST:
                DomainSession session;
                synchronized (sessions) {
                    session = DomainSession.newBuilder().setDomainSessionId(sessions.size() + 1)
                            .setDomainName(request.getStartSessionRequest().getDomainName()).build();
                    sessions.add(session);
                }
                broadcast(reply.setDomainSession(session).build());
                return reply.build();
            case ACTIVE_SESSIONS_REQUEST:
                return reply.setActiveSessionsReply(ActiveSessionsReply.newBuilder().addAllDomainSessions(sessions)).build();
            default:
                throw new IOException("Not a request: " + request);
        }
    }

    private void broadcast(ServiceBusMessage message) {
        for (Socket connection : inboundConnections) {
            try {
                synchronized (connection) {
                    message.writeDelimitedTo(connection.getOutputStream());
                }
            } catch (IOException e) {
                inboundConnections.remove(connection);
            }
        }
    }
}
