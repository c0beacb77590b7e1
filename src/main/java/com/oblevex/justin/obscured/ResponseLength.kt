package com.oblevex.justin.obscured

/**
 * How many data bytes one response chunk of the ISO 7816 layer may carry.
 */
object ResponseLength {

    /**
     * The request's Le (1..255) caps the chunk, and so does the layer's own [maxPayload].
     */
    fun resolve(le: Int, maxPayload: Int): Int = minOf(le, maxPayload)
}
