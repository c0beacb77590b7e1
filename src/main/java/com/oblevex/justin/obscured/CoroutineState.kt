package com.oblevex.justin.obscured

/**
 * Per the docs on each entry, a call starts UNDECIDED and then becomes suspended or resumed.
 */
internal enum class CoroutineState {
    /**
     * This state indicates that the coroutine function is suspended.
     */
    COROUTINE_SUSPENDED,
    /**
     * Initial coroutine state.
     */
    UNDECIDED,

    /**
     * This state indicates that the coroutine function has already been resumed.
     */
    RESUMED
}
