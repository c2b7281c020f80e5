package net.ellazo;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TCP client of length-delimited protobuf messages of type T. The other side answers the
 * requests in the order they were sent, so each message read completes the oldest pending send; a
 * message read while no send is pending was pushed by the other side and goes to the message
 * handler.
 */
public class ProtobufMessageClient<T extends AbstractMessage>
{
    private static final Logger logger = LoggerFactory.getLogger(ProtobufMessageClient.class);

    private final String host;
    private final int port;
    private final Parser<T> parser;
    private final List<ProtobufMessageClientConnectionListener<T>> listeners = new CopyOnWriteArrayList<>();
    private final Queue<CompletableFuture<T>> pendingReplies = new ConcurrentLinkedQueue<>();
    private volatile RawProtobufMessageHandler<T> messageHandler;
    /** The open connection, or null. Writes and the pending queue are guarded by this client. */
    private Socket socket;

    public ProtobufMessageClient(String host, int port, Parser<T> parser)
    {
        this.host = host;
        this.port = port;
        this.parser = parser;
    }

    public void addConnectionListener(ProtobufMessageClientConnectionListener<T> listener)
    {
        listeners.add(listener);
    }

    public void setMessageHandler(RawProtobufMessageHandler<T> messageHandler)
    {
        this.messageHandler = messageHandler;
    }

    public void connect() throws IOException
    {
        synchronized (this)
        {
            if (socket != null)
            {
                return;
            }
            socket = new Socket(host, port);
            Socket connection = socket;
            Thread reader = new Thread(() -> read(connection), "ProtobufMessageClient " + host + ":" + port);
            reader.setDaemon(true);
            reader.start();
        }
        for (ProtobufMessageClientConnectionListener<T> listener : listeners)
        {
            listener.connectionOpened(this);
        }
    }

    public void disconnect()
    {
        if (close(null))
        {
            for (ProtobufMessageClientConnectionListener<T> listener : listeners)
            {
                listener.connectionClosed(this);
            }
        }
    }

    public synchronized boolean isConnected()
    {
        return socket != null;
    }

    /**
     * @return a future completed with the reply, or failed when the message cannot be sent or the
     *   connection ends first.
     */
    public CompletableFuture<T> send(T message)
    {
        CompletableFuture<T> reply = new CompletableFuture<>();
        synchronized (this)
        {
            if (socket == null)
            {
                reply.completeExceptionally(new IOException("Not connected to " + host + ":" + port + "."));
                return reply;
            }
            pendingReplies.add(reply);
            try
            {
                message.writeDelimitedTo(socket.getOutputStream());
            }
            catch (IOException e)
            {
                pendingReplies.remove(reply);
                reply.completeExceptionally(e);
            }
        }
        return reply;
    }

    private synchronized void respond(Socket connection, T response)
    {
        try
        {
            response.writeDelimitedTo(connection.getOutputStream());
        }
        catch (IOException e)
        {
            logger.error("Failed to send a response to " + host + ":" + port + ".", e);
        }
    }

    private void read(Socket connection)
    {
        try
        {
            InputStream in = connection.getInputStream();
            T message;
            while ((message = parser.parseDelimitedFrom(in)) != null)
            {
                CompletableFuture<T> reply = pendingReplies.poll();
                if (reply != null)
                {
                    reply.complete(message);
                }
                else if (messageHandler != null)
                {
                    CompletableFuture<T> response = messageHandler.processMessage(message, true);
                    if (response != null)
                    {
                        response.thenAccept(r -> { if (r != null) respond(connection, r); });
                    }
                }
            }
        }
        catch (IOException e)
        {
            if (logger.isDebugEnabled()) logger.debug("Reading from " + host + ":" + port + " ended.", e);
        }

        if (close(connection))
        {
            for (ProtobufMessageClientConnectionListener<T> listener : listeners)
            {
                listener.onConnectionLost(this);
            }
        }
    }

    /**
     * Closes the connection and fails the pending sends.
     *
     * @param expected the connection to close, or null for whichever is open.
     * @return false when that connection was already closed.
     */
    private boolean close(Socket expected)
    {
        Socket connection;
        synchronized (this)
        {
            if (socket == null || (expected != null && socket != expected))
            {
                return false;
            }
            connection = socket;
            socket = null;
        }
        try
        {
            connection.close();
        }
        catch (IOException e)
        {
            logger.warn("Failed to close the connection to " + host + ":" + port + ".", e);
        }
        IOException closed = new IOException("The connection to " + host + ":" + port + " was closed.");
        CompletableFuture<T> reply;
        while ((reply = pendingReplies.poll()) != null)
        {
            reply.completeExceptionally(closed);
        }
        return true;
    }
}
