package com.oblevex.justin.obscured

/**
 * An [EventListener] that also takes the key as an opening left it.
 */
interface KeyUpdateEventListener : EventListener {

    fun onDigitalKeyUpdated(newDigitalKey: DigitalKey, digitalKeyRetrieveParams: DigitalKeyRetrieveParams)
}
