package com.oblevex.justin.obscured

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Coroutine context element that intercepts coroutine continuations.
 */
internal interface DispatchInterceptor : CoroutineContext.Element {
    /**
     * Returns a continuation that wraps the given [continuation].
     */
    fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T>

    /**
     * Called when a continuation returned by [interceptContinuation] is finished.
     */
    fun releaseContinuation(operation: Continuation<*>)

    /**
     * The key of this interceptor in the coroutine context.
     */
    public companion object Key : CoroutineContext.Key<DispatchInterceptor>

    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        // Polymorphic keys match when this element's key is one of their sub-keys, and the result
        // comes from their cast.
        if (key is CoroutineContextKey<*, *>) {
            @Suppress("UNCHECKED_CAST")
            return if (key.isSubKey(this.key)) key.tryCast(this) as? E else null
        }
        @Suppress("UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
        return if (Key === key) this as E else null
    }

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        if (key is CoroutineContextKey<*, *>) {
            // The element is removed only when the polymorphic key both covers its key and accepts
            // the cast; otherwise the context is returned unchanged.
            return if (!key.isSubKey(this.key) || key.tryCast(this) == null)
                this
            else
                EmptyCoroutineContext
        }
        @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
        return if (Key === key) EmptyCoroutineContext else this
    }
}
