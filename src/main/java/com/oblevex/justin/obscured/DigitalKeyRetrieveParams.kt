package com.oblevex.justin.obscured

/**
 * What a key retriever is asked for: the [identifier] of the requested key (the key id of an
 * installation), or null when the requester named none.
 */
class DigitalKeyRetrieveParams(private val identifier: String?) {

    fun identifier(): String? = identifier
}
