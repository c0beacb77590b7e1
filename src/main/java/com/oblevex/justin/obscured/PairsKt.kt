/*
 * Infix shorthand that builds a Pair: 1 pairOf "a" gives (1, "a").
 */
package com.oblevex.justin.obscured

internal infix fun <A, B> A.pairOf(second: B): Pair<A, B> = Pair(this, second)
