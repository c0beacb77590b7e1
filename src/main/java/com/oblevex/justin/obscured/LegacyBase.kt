/*
 * An open subclass of LegacyRoot with no members of its own, meant to be extended.
 */
package com.oblevex.justin.obscured

open class LegacyBase : LegacyRoot()
