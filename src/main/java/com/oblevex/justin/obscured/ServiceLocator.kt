package com.oblevex.justin.obscured

/**
 * Where the HCE stack finds what the app configured in [HceManager]: the key retriever and the
 * listener of results; each is null while HCE is not configured.
 */
object ServiceLocator {

    fun digitalKeyRetriever(): DigitalKeyRetriever? = HceManager.retrieverListener

    fun eventListener(): EventListener? = HceManager.eventListener
}
