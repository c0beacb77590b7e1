package com.oblevex.justin.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * Failure is signalled by throwing JustinException; a DigitalKey is always returned otherwise.
 */
public interface DigitalKeyRetriever2 {

    /**
     * Retrieves the [DigitalKey] described by [digitalKeyRetrieveParams].
     *
     * @throws JustinException When the key cannot be retrieved
     */
    @Throws(JustinException::class)
    public fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey
}
