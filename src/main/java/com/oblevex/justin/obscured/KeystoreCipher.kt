package com.oblevex.justin.obscured

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.PrivateKey
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts the app's small secrets (the database key, the keystore canary) with an AES key the
 * Android Keystore keeps under an alias, made on the first encryption. If the key store loses the
 * key, what was encrypted with it can no longer be read. [decryptRsa] reads secrets encrypted for
 * an RSA key pair under the alias.
 */
internal object KeystoreCipher {
    private const val KEY_STORE = "AndroidKeyStore"
    private const val AES_MODE = "AES/GCM/NoPadding"
    private const val RSA_MODE = "RSA/ECB/PKCS1Padding"
    private const val IV_LENGTH = 12
    private const val TAG_BITS = 128

    /** Returns the random 12-byte IV followed by the ciphertext. */
    @Suppress("UNUSED_PARAMETER")
    fun encrypt(context: Context, alias: String, plain: ByteArray): ByteArray {
        val key = existingKey(alias) as? SecretKey ?: newKey(alias)
        val cipher = Cipher.getInstance(AES_MODE)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return cipher.iv + cipher.doFinal(plain)
    }

    @Suppress("UNUSED_PARAMETER")
    fun decrypt(context: Context, alias: String, encrypted: ByteArray): ByteArray {
        val key = existingKey(alias) as? SecretKey ?: throw KeyStoreException("No secret key under $alias")
        val cipher = Cipher.getInstance(AES_MODE)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, encrypted, 0, IV_LENGTH))
        return cipher.doFinal(encrypted, IV_LENGTH, encrypted.size - IV_LENGTH)
    }

    @Suppress("UNUSED_PARAMETER")
    fun decryptRsa(context: Context, alias: String, encrypted: ByteArray): ByteArray {
        val key = existingKey(alias) as? PrivateKey ?: throw KeyStoreException("No private key under $alias")
        val cipher = Cipher.getInstance(RSA_MODE)
        cipher.init(Cipher.DECRYPT_MODE, key)
        return cipher.doFinal(encrypted)
    }

    private fun existingKey(alias: String) =
        KeyStore.getInstance(KEY_STORE).apply { load(null) }.getKey(alias, null)

    private fun newKey(alias: String): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE)
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }
}
