/*
 * Declares an open subclass of BaseShell that adds no members.
 */
package com.oblevex.justin.obscured

open class BaseAdapterShell : BaseShell()
