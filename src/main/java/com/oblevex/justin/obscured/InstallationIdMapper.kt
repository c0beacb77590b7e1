package com.oblevex.justin.obscured

import java.nio.charset.StandardCharsets

/**
 * Key ids of the HCE opening: a reader names the key it wants by id bytes in its OPEN command,
 * those bytes are the UTF-8 of the installation id, and the key id is their hex
 * ([DigitalKeyRetrieveParams.identifier]).
 */
object InstallationIdMapper {

    /**
     * The installation id a key id names.
     *
     * @throws IllegalArgumentException when the key id is not hex
     */
    fun fromKeyId(keyId: String): String = String(HexUtils.toBytes(keyId), StandardCharsets.UTF_8)
}
