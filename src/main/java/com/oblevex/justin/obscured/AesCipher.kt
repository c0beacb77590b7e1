package com.oblevex.justin.obscured

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES as the BLE lock exchange uses it: the phone signs the lock's 16-byte nonce by encrypting it
 * with the key's mac value (an AES-128 key) and [defaultIv]. Whole blocks only, no padding.
 */
internal object AesCipher {

    enum class Mode(val transformation: String) {
        CBC("AES/CBC/NoPadding")
    }

    /**
     * The IV of the lock exchange: one block of zeros.
     */
    fun defaultIv(): ByteArray = ByteArray(16)

    /**
     * Encrypts [data] (a multiple of 16 bytes) with [key] and [iv].
     */
    fun encrypt(data: ByteArray, key: ByteArray, iv: ByteArray, mode: Mode): ByteArray {
        val cipher = Cipher.getInstance(mode.transformation)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(data)
    }
}
