/*
 * An Error subclass that carries a message and a required underlying cause.
 */
package com.oblevex.justin.obscured

internal class WrappedError(message: String, cause: Throwable) : Error(message, cause)
