/*
 * Saves and restores per-thread state for the ThreadContextElement entries of a coroutine context.
 * prepareThreadContext updates the thread state and returns what restoreThreadContext needs later:
 * a marker when there are no such elements, the single element's old state when there is one, or a
 * ThreadContextStack when there are several. The count fold yields 0, the element itself, or an
 * Int of two or more, and that value picks the case. Both calls must receive the same context.
 */
package com.oblevex.justin.obscured

@JvmField
internal val NO_THREAD_ELEMENTS = Marker("NO_THREAD_ELEMENTS")

public fun CoroutineContext.restoreThreadContext(oldState: Any?) {
    if (oldState === NO_THREAD_ELEMENTS) return
    // An oldState that is neither the marker nor a stack means the context held exactly one
    // element, so the first element found is the one whose state was saved.
    @Suppress("UNCHECKED_CAST")
    if (oldState is ThreadContextStack) oldState.restore(this) else
        (fold(null, findFirstElementFold) as ThreadContextElement<Any?>).restoreThreadContext(this, oldState)
}

public fun CoroutineContext.threadContextCount(): Any = fold(0, countAllFold)!!

internal fun CoroutineContext.prepareThreadContext(countOrElement: Any?): Any? {
    // A caller can pass a count or element it computed earlier to skip folding the context again.
    val countWithContext = countOrElement ?: threadContextCount()
    return when {
        countWithContext === 0 -> NO_THREAD_ELEMENTS
        // Each element's previous state is pushed in fold order for the stack's restore to use
        // later.
        countWithContext is Int -> fold(ThreadContextStack(this, countWithContext), updateStateFold)
        else -> (countWithContext as ThreadContextElement<*>).updateThreadContext(this)
    }
}

@JvmField
internal val countAllFold: (Any?, CoroutineContext.CoroutineContextElement) -> Any? = ThreadContextCountFold
private object ThreadContextCountFold : (@kotlin.jvm.JvmSuppressWildcards Any?, CoroutineContext.CoroutineContextElement) -> Any? {
    override fun invoke(countWithContext: Any?, contextElement: CoroutineContext.CoroutineContextElement): Any? {
        if (contextElement is ThreadContextElement<*>) {
            // Trace: 0, then the first element is returned itself, then the second makes 2 and the
            // third makes 3. Non-element entries pass the value through.
            val count = countWithContext as? Int ?: 1
            return if (count == 0) contextElement else count + 1
        }
        return countWithContext
    }
}

@JvmField
internal val findFirstElementFold: (ThreadContextElement<*>?, CoroutineContext.CoroutineContextElement) -> ThreadContextElement<*>? =
    ThreadContextElementFind
private object ThreadContextElementFind : (@kotlin.jvm.JvmSuppressWildcards ThreadContextElement<*>?, CoroutineContext.CoroutineContextElement) -> ThreadContextElement<*>? {
    override fun invoke(found: ThreadContextElement<*>?, contextElement: CoroutineContext.CoroutineContextElement): ThreadContextElement<*>? {
        // Once an element is found it is kept, so the first element in fold order wins.
        if (found != null) return found
        return contextElement as? ThreadContextElement<*>
    }
}

@JvmField
internal val updateStateFold: (ThreadContextStack, CoroutineContext.CoroutineContextElement) -> ThreadContextStack =
    ThreadContextStateUpdate
private object ThreadContextStateUpdate :
    (@kotlin.jvm.JvmSuppressWildcards ThreadContextStack, CoroutineContext.CoroutineContextElement) -> ThreadContextStack {
    override fun invoke(
        stackState: ThreadContextStack,
        contextElement: CoroutineContext.CoroutineContextElement
    ): ThreadContextStack {
        if (contextElement is ThreadContextElement<*>) {
            stackState.push(contextElement, contextElement.updateThreadContext(stackState.context))
        }
        return stackState
    }
}
