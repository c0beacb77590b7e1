/*
 * Starts a coroutine by intercepting its continuation and resuming it with Unit through
 * CancellableResume. Anything thrown while creating it or during that first resume goes to the
 * completion as a failure and is then rethrown.
 */
package com.oblevex.justin.obscured

// Resumes the completion with the failure and rethrows it.
fun failAndRethrow(completion: Continuation<*>, e: Throwable) {
    // The completion is resumed before the rethrow, so it learns of the failure even if the caller
    // catches the exception.
    completion.resumeWith(Result.failure(e))
    throw e
}

fun <T> startCoroutineCancellable(fn: Continuation<Unit>, completion: Continuation<T>) {
    try {
        CancellableResume.resumeCancellableWith(InterceptionIntrinsics.intercepted(fn), Result.success(Unit))
    } catch (e: Throwable) {
        failAndRethrow(completion, e)
    }
}

fun <R, T> startCoroutineCancellable(
    block: ContextFold<R, Continuation<T>, Any?>,
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ContextTransform<Throwable, Unit>? = null
) {
    try {
        val intercepted = InterceptionIntrinsics.intercepted(
            InterceptionIntrinsics.createCoroutineUnintercepted(block, receiver, completion)
        )
        CancellableResume.resumeCancellableWith(intercepted, Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        failAndRethrow(completion, e)
    }
}
