package com.oblevex.justin.obscured

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64

/**
 * Checks made each time the installation list starts. The keystore canary: registering stores
 * the device's unique identifier encrypted with the key store's key
 * (KeyManager.storeKeystoreCanary). When that no longer decrypts to the identifier, the key store
 * lost its key and with it the stored secrets: the keystore reset is recorded and the app starts
 * again from its launcher, whose splash screen then shows the reset notice.
 */
object AppStartupHelper {

    private val logger: LogWriter = LogWriterFactory.getLogger(AppStartupHelper::class.java)

    fun performStartupChecks(activity: Activity, prefUtils: AppPreferences) {
        if (isKeystoreIntact(activity, prefUtils)) {
            return
        }
        logger.warn("The keystore canary cannot be read: the keystore was reset")
        prefUtils.setKeystoreReset(activity, true)
        val restart = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
        activity.startActivity(restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity.finish()
    }

    /** True when no canary is stored, or the stored one decrypts to the unique identifier. */
    private fun isKeystoreIntact(context: Context, prefUtils: AppPreferences): Boolean {
        val canary = prefUtils.getKeystoreCanary(context) ?: return true
        return try {
            val plain = KeystoreCipher.decrypt(context, KeyConstants.getKeystoreAlias(), Base64.decode(canary, Base64.DEFAULT))
            String(plain, Charsets.UTF_8) == prefUtils.getUniqueIdentifier(context)
        } catch (e: Exception) {
            logger.error("Keystore canary check failed", e)
            false
        }
    }
}
