/*
 * Records thread context elements and their saved values in parallel arrays, then restores them
 * from the last slot back to the first.
 */
package com.oblevex.justin.obscured

class ThreadContextStack(
    val context: CoroutineContext,
    n: Int
) {
    var size = 0
    val values = arrayOfNulls<Any>(n)
    val contexts = arrayOfNulls<CommonThreadContextElement<Any?>>(n)

    /**
     * Capacity is fixed at n, so push number n+1 throws ArrayIndexOutOfBoundsException.
     */
    fun push(element: CommonThreadContextElement<*>, value: Any?) {
        values[size] = value
        contexts[size] = element as CommonThreadContextElement<Any?>
        size++
    }

    fun restore(context: CoroutineContext) {
        for (i in (contexts.size - 1) downTo 0) {
            contexts[i]!!.restoreThreadContext(context, values[i])
        }
    }
}
