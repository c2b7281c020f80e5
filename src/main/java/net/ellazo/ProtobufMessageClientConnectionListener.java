package net.ellazo;

import com.google.protobuf.AbstractMessage;

/**
 * Interface that contains methods to be invoked when the connection state changes.
 *
 */
public interface ProtobufMessageClientConnectionListener<T extends AbstractMessage>
{
    /**
     * This method is invoked when the connection to the remote host 
     *   has been established.
     * 
     * @param client the connected client instance.
     */
    void connectionOpened(ProtobufMessageClient<T> client);

    /**
     * This method is invoked when the connection has been closed
     *   by the ProtobufMessageClient's owner.
     * 
     * @param client the client whose connection was closed.
     */
    void connectionClosed(ProtobufMessageClient<T> client);

    /**
     * This method is invoked when the connection has been dropped
     *   due to an unexpected error.
     * 
     * @param client the client whose connection was lost.
     */
    void onConnectionLost(ProtobufMessageClient<T> client);
}
