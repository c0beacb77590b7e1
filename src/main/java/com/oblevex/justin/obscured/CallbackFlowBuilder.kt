/*
 * Builds a channel-backed flow from a suspending producer block and requires that block to leave
 * the producer scope closed for send, throwing IllegalStateException if it does not.
 */
package com.oblevex.justin.obscured

internal class CallbackFlowBuilder<T>(
    private val block: suspend ProducerScope<T>.() -> Unit,
    context: CoroutineContext = EmptyCoroutineContext,
    capacity: Int = -2, // buffered channel capacity
    onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND
) : ChannelFlowBuilder<T>(block, context, capacity, onBufferOverflow) {
    override suspend fun collectTo(scope: ProducerScope<T>) {
        // The block must run to completion first, so the closed-for-send check below sees the
        // scope's final state.
        super.collectTo(scope)
        // Let's check that the block has indeed invoked awaitClose (selfcheck)
        if (!scope.isClosedForSend) throw IllegalStateException(
            "" +
                    "'awaitClose { yourCallbackOrListener.cancel() }' should be used in the end of callbackFlow block.\n" +
                    "Otherwise, a callback/listener may leak in case of external cancellation.\n" +
                    "See callbackFlow API documentation for the details.")
    }
}
