package com.oblevex.justin.obscured

/**
 * BER tag class, [bits] being the two top bits of the identifier byte.
 */
internal enum class TagClass(val bits: Int) {
    Universal(0),
    Application(1),
    ContextSpecific(2),
    Private(3)
}
