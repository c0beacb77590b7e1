package com.oblevex.justin.obscured

/**
 * The sending side of a channel.
 */
internal interface SendChannel<in E> {
    /**
     * Sends the element to this channel, suspending if needed.
     */
    suspend fun send(element: E)


    /**
     * Closes this channel.
     * The [cause] is passed to the [invokeOnClose] handler.
     */
    fun close(cause: Throwable? = null): Boolean
    /**
     * Registers a handler invoked when this channel is closed.
     */
    fun invokeOnClose(handler: (Throwable?) -> Unit)

    /**
     * Tries to add the element to this channel without suspending.
     */
    fun trySend(element: E): Any


    /**
     * Whether this channel is closed for sending.
     */
    fun isClosedForSend(): Boolean
}
