package com.oblevex.justin.obscured

/**
 * A [ResultCallback] that also takes the key as an HCE opening left it, to store it for the
 * installation [DigitalKeyRetrieveParams] names.
 */
interface DigitalKeyUpdatedCallback : ResultCallback {

    fun onDigitalKeyUpdated(newDigitalKey: DigitalKey, digitalKeyRetrieveParams: DigitalKeyRetrieveParams)
}
