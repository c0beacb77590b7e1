package com.oblevex.justin.obscured

/**
 * A callable with a name.
 * @param <R> The return type.
 */
internal interface Invokable<out R> {
    /**
     * The name of the callable.
     */
    val name: String

    /**
     * Calls this callable with the given arguments.
     * @param args The arguments to pass.
     * @return The result of the call.
     */
    fun call(vararg args: Any?): R
}
