package com.oblevex.justin.obscured

import java.io.Serializable

/**
 * Base class for coroutine continuation implementations.
 */
abstract class BaseContinuation(
    public val completion: Continuation<Any?>?
) : Continuation<Any?>, CoroutineStackFrame, Serializable {
    // This implementation is final. This fact is used to unroll resumeWith recursion.
    public final override fun resumeWith(result: Result<Any?>) {
        // This loop unrolls recursion in current.resumeWith(param) to make shorter stack traces on resume
        var current = this
        var param = result
        // Each finished frame passes its outcome up to its completion. The loop keeps the stack
        // flat however long the chain is.
        while (true) {
            // Invoke "resume" debug probe on every resumed continuation
            CoroutineProbes.probeResumed(current)
            with(current) {
                // Completion must be set by the time a frame resumes; null throws here.
                val completion = completion!!
                val outcome: Result<Any?> =
                    try {
                        val outcome = invokeSuspend(param)
                        // The suspended marker means the result arrives through a later resumeWith,
                        // so this returns without releasing or completing anything.
                        if (outcome === SuspendIntrinsics.coroutineSuspended()) return
                        Result.success(outcome)
                    } catch (exception: Throwable) {
                        Result.failure(exception)
                    }
                // Release happens only after a value or exception is produced, never on
                // suspension.
                releaseIntercepted() // this state machine instance is terminating
                // A completion that is not a BaseContinuation ends the chain and gets the outcome
                // directly.
                if (completion is BaseContinuation) {
                    // unrolling recursion via loop
                    current = completion
                    param = outcome
                } else {
                    // top-level completion reached -- invoke and return
                    completion.resumeWith(outcome)
                    return
                }
            }
        }
    }

    public open fun releaseIntercepted() {
        // does nothing here
    }

    public override val callerFrame: CoroutineStackFrame? get() = completion as? CoroutineStackFrame
    public open val stackTraceElement: StackTraceElement? get() = ContinuationMetadata.getStackTraceElement(this)

    public override fun toString(): String =
        "Continuation at ${stackTraceElement ?: this::class.java.name}"

    public abstract fun invokeSuspend(result: Result<Any?>): Any?

    public open fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Subclasses that need create must override it.
        throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")
    }
}
