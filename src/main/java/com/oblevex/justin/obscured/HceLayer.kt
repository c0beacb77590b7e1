package com.oblevex.justin.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * The HCE stack as the HCE service sees it, once the reader's first APDU has chosen the stack:
 * each further APDU goes to [process], whose answer goes back to the reader.
 */
interface HceLayer {

    /**
     * The answer to one APDU of the reader.
     */
    fun process(input: ByteArray): ByteArray

    /**
     * Ends the current exchange: what was buffered and the opening in progress are dropped.
     */
    fun cleanUp()

    /**
     * The longest answer, in bytes, the transport takes from the opening session.
     */
    fun setMaxResponseLength(maxResponseLength: Int)

    /**
     * Drops the opening session, so the next one starts afresh.
     */
    fun reset()

    /**
     * Reports a failure of the exchange, with its error [code], to the app's HCE callback
     * ([HceManager.eventListener]).
     */
    fun notifyError(code: Int) {
        ServiceLocator.eventListener()?.onError(JustinException(code))
    }
}
