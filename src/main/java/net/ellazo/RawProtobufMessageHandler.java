package net.ellazo;

import com.google.protobuf.AbstractMessage;

import java.util.concurrent.CompletableFuture;

/**
 * Interface that defines a message receiver that deals directly in
 * translated protobuffers of the given {@link AbstractMessage} type.
 */
@FunctionalInterface
public interface RawProtobufMessageHandler<T extends AbstractMessage>
{
    /**
     * Process the given message and return a CompletableFuture for a
     *   response, if any.
     * 
     * @param message the protobuffer message which will be processed.
     * @param sendResponse true if a response should be sent back
     *   automatically, false if the caller is responsible for the response.
     * @return an asynchronous completable future representing any response,
     *   or null if none is expected.
     */
    public CompletableFuture<T> processMessage(T message, boolean sendResponse);
}
