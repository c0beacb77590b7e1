/*
 * Creates the coroutine, wraps it in its context's interceptor, and resumes it once with Unit.
 */
package com.oblevex.justin.obscured

fun <R, T> (suspend R.() -> T).startCoroutine(
    receiver: R,
    completion: Continuation<T>
) {
    createCoroutineUnintercepted(receiver, completion).intercepted().resumeWith(Result.success(Unit))
}
