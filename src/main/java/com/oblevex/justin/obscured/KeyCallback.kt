package com.oblevex.justin.obscured

/**
 * Hands the SDK the digital key for an opening when the SDK asks for it.
 */
interface KeyCallback {

    fun retrieveKey(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey
}
