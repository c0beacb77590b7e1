package com.oblevex.justin.obscured

/**
 * A handle that does nothing.
 */
internal object NonDisposableHandle : DisposableHandle, ChildHandle {

    /**
     * Does nothing, so it can be called any number of times.
     */
    override fun dispose() {
        /* do nothing */
    }

    /**
     * Returns false, so a child's cancellation is never handled here.
     */
    override fun childCancelled(cause: Throwable): Boolean = false

    override fun toString(): String = "NonDisposableHandle"
}
