package com.oblevex.justin.obscured

/**
 * A state of the HCE stack's state machines ([StateMachineBuilder]): the ISO 7816 layer's
 * states and the NFC protocol's READY/CONNECTED. A state may give itself a label and a key for
 * logs; both are its name unless it says otherwise.
 */
interface IsoState {

    fun label(): String = toString()

    val stateKey: String
        get() = toString()
}
