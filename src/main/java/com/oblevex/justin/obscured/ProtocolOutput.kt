package com.oblevex.justin.obscured

/**
 * Where [JustinProtocolManager] gets the key an opening works on.
 */
interface ProtocolOutput {

    /**
     * The key, when the opening starts without the reader naming one.
     */
    fun retrieveKey(): DigitalKey

    /**
     * The key an OPEN command names, and whether the reader may write ordinary tags of it.
     */
    fun parseOpen(input: ByteArray): Pair<DigitalKey, Boolean>
}
