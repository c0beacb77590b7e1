package com.oblevex.justin.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * The app's key retriever for HCE openings, handed to [HceManager] and asked by the HCE stack.
 * Failure is signalled by throwing JustinException; a DigitalKey is always returned otherwise.
 */
public interface DigitalKeyRetriever {

    /**
     * Retrieves the [DigitalKey] described by [digitalKeyRetrieveParams].
     *
     * @throws JustinException When the key cannot be retrieved
     */
    @Throws(JustinException::class)
    public fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey
}
