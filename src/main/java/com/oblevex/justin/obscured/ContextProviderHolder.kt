/*
 * Gives callers a ContextProvider lookup that always returns null.
 */
package com.oblevex.justin.obscured

object ContextProviderHolder {

    fun getContextProvider(): ContextProvider? = null
}
