/*
 * Resumes a dispatched task's continuation in one of three ways chosen by a resume mode: it hands
 * the task to its dispatcher, runs it on the current thread's event loop, or resumes it directly.
 * dispatchResume picks the path, and the event-loop and direct paths both end in resumeDispatched.
 * resumeDispatched turns the taken state into a Result and, when undispatched, swaps the thread
 * context around the resume.
 */
package com.oblevex.justin.obscured

fun <T> DispatchedTask<T>.dispatchResume(mode: Int) {
    val delegate: Continuation<T> = this.delegate
    // mode 4 resumes without dispatching
    val undispatched = mode == 4
    // The dispatcher is only used when the delegate is a DispatchedContinuation and the requested
    // mode agrees with resumeMode on cancellability; mode 1 with resumeMode 2 qualifies, while
    // mode 0 with resumeMode 1 falls through to resumeDispatched.
    if (!undispatched && delegate is DispatchedContinuation<*> && mode.isCancellableMode == resumeMode.isCancellableMode) {
        val dispatcher = (delegate as DispatchedContinuation<T>).dispatcher
        val context = delegate.context
        if (dispatcher.isDispatchNeeded(context)) {
            dispatcher.dispatch(context, this)
        } else {
            resumeInEventLoop()
        }
    } else {
        resumeDispatched(delegate, undispatched)
    }
}

val Int.isCancellableMode: Boolean get() = this == 1 || this == 2

val Int.isReusableMode: Boolean get() = this == 2

fun <T> DispatchedTask<T>.resumeDispatched(
    delegate: Continuation<T>,
    undispatched: Boolean
) {
    val state = takeState()
    // A non-null exceptional result takes precedence, so the success value is only read when no
    // exception is present.
    val exception = getExceptionalResult(state)
    val result = if (exception != null) Result.failure(exception) else Result.success(getSuccessfulResult(state))
    if (undispatched) {
        // The undispatched path needs the delegate to be a DispatchedContinuation, because the
        // inner continuation and countOrElement are read from it.
        val dispatchedContinuation = delegate as DispatchedContinuation<T>
        val continuation = dispatchedContinuation.continuation
        val context = continuation.context
        val oldValue = updateThreadContext(context, dispatchedContinuation.countOrElement)
        // When the context update returns NO_THREAD_ELEMENTS, no completion is tracked, so the
        // finally block always restores.
        val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) {
            updateUndispatchedCompletion(continuation, context, oldValue)
        } else {
            null
        }
        try {
            dispatchedContinuation.continuation.resumeWith(result)
        } finally {
            // the thread context is restored unless the undispatched completion keeps it
            if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                restoreThreadContext(context, oldValue)
            }
        }
    } else {
        delegate.resumeWith(result)
    }
}

fun <T> DispatchedTask<T>.resumeInEventLoop() {
    val eventLoop = ThreadLocalEventLoop.eventLoop
    when {
        eventLoop.isUnconfinedLoopActive -> eventLoop.dispatchUnconfined(this) // When unconfined loop active -- dispatch to loop
        else -> {
            // The use count is raised before the resume and lowered in finally, so it stays
            // balanced even when the resume throws.
            eventLoop.incrementUseCount(unconfined = true)
            try {
                resumeDispatched(delegate, undispatched = true) // runs in the same thread (!)
                while (eventLoop.processUnconfinedEvent()) {
                } // run pending unconfined events after resume
            } catch (e: Throwable) {
                // A throw from the resume or from the drained events goes to cancelCompletedResult
                // instead of propagating.
                cancelCompletedResult(e, null)
            } finally {
                eventLoop.decrementUseCount(unconfined = true)
            }
        }
    }
}
