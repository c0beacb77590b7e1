/*
 * Character helpers: a radix check that allows 2 to 36, a broader whitespace test, and digit
 * lookup that returns -1 for non-digits.
 */
package com.oblevex.justin.obscured

internal fun checkRadix(radix: Int): Int {
    if (radix !in 2..36) throw IllegalArgumentException("radix $radix was not in valid range ${2..36}")
    return radix
}

internal fun Char.isWhitespaceChar(): Boolean = this.isWhitespace() || this.isSpaceChar()

internal fun Char.digitOf(radix: Int): Int = Character.digit(this.code, radix)
