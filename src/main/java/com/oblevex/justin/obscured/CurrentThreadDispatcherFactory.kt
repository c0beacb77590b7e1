/*
 * Builds a new ThreadDispatcher bound to whichever thread calls it.
 */
package com.oblevex.justin.obscured

object CurrentThreadDispatcherFactory {

    fun getCurrentThreadDispatcher(): EventDispatcher = ThreadDispatcher(Thread.currentThread())
}
