/*
 * Keeps the app's settings and secrets in PreferenceStore under fixed string keys, and each getter
 * supplies its own default when a key is missing. Flags, ids and the rooting state are stored as
 * plain values. The API secret and the database key are encrypted through KeystoreCipher with
 * KeyConstants.defaults.getKey() and saved as Base64 text. Reading a secret back reverses that
 * path (Base64 decode, decrypt, validate), and any failure is logged and turned into null. Every
 * call takes a Context and goes straight to the store, so the class holds no state beyond its
 * logger.
 */
package com.oblevex.justin.obscured

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import com.google.gson.Gson
import com.oblevex.justin.fcm.model.Notification
import com.oblevex.justin.models.device.Device.OperatingSystemRootingState
import com.oblevex.justin.models.user.Credential

class AppPreferences {
    private val logger: LogWriter = LogWriterFactory.getLogger(AppPreferences::class.java)

    fun clear(context: Context) {
        PreferenceStore.clear(context)
    }

    fun setEnvironmentVersionId(context: Context, environmentVersionId: Int)
    {
        PreferenceStore.putInt(context, "environment_version_id", environmentVersionId)
    }

    fun getEnvironmentVersionId(context: Context): Int
    {
        return PreferenceStore.getInt(context, "environment_version_id", 0)
    }

    /**
     * A stored empty string is reported as null, so callers see one absent case whether the key
     * was never written or was written empty.
     */
    fun getKeystoreMd5(context: Context): String? {
        val keystoreMd5 = PreferenceStore.getString(context, "keystore_md5", "")
        return if (TextUtils.isEmpty(keystoreMd5)) {
            null
        } else keystoreMd5
    }

    fun getKeystoreCanary(context: Context): String? {
        val keystoreCanary = PreferenceStore.getString(context, "keystore_canary", "")
        return if (TextUtils.isEmpty(keystoreCanary)) null else keystoreCanary
    }

    /**
     * Unlike the other string getters, this one defaults to null directly and returns a stored
     * empty string unchanged.
     */
    fun getLastSelectedInstallationId(context: Context): String? = PreferenceStore.getString(context, "pref_last_selected_installation_id", null)

    fun getUniqueIdentifier(context: Context): String? {
        val uniqueIdentifier = PreferenceStore.getString(context, "unique_identifier", "")
        return if (TextUtils.isEmpty(uniqueIdentifier)) {
            null
        } else uniqueIdentifier
    }

    /**
     * The state is stored as its enum ordinal, and a missing key reads as UNKNOWN's ordinal.
     */
    fun getRootingState(context: Context): OperatingSystemRootingState
    {
        var rootingStateNumber = PreferenceStore.getInt(context,
                "shared_preferences_rooting_state",
                OperatingSystemRootingState.UNKNOWN.ordinal)
        var rootingState : OperatingSystemRootingState
        // An ordinal that no longer matches a known state falls back to UNKNOWN
        try {
            // Example: a stored 9 with fewer enum entries than that throws on indexing and lands
            // in the catch.
            rootingState = OperatingSystemRootingState.values()[rootingStateNumber]

        }
        catch (ex: Exception) {
            rootingState = OperatingSystemRootingState.UNKNOWN
        }
        return rootingState
    }

    /**
     * Defaults to true, so a store without this key shows notifications.
     */
    fun isShowNotifications(context: Context): Boolean {
        return PreferenceStore.getBoolean(context, "pref_show_notifications", true)
    }

    /**
     * Tests only whether the key exists, so a stored empty identifier counts as present here even
     * though getUniqueIdentifier returns null for it.
     */
    fun hasUniqueIdentifier(context: Context): Boolean {
        return PreferenceStore.contains(context, "unique_identifier")
    }

    fun setUniqueIdentifier(context: Context, uniqueIdentifier: String) {
        PreferenceStore.putString(context, "unique_identifier", uniqueIdentifier)
    }

    fun isAnalyticsEnabled(context: Context): Boolean {
        return PreferenceStore.getBoolean(context, "pref_analytics_enabled", false)
    }

    fun isCookiesPolicyAccepted(context: Context): Boolean {
        return PreferenceStore.getBoolean(context, "pref_cookies_policy_accepted_2022_01", false)
    }

    /**
     * A missing key reads as true, so a store without this key reports a first run until false is
     * written.
     */
    fun isFirstRun(context: Context): Boolean {
        return PreferenceStore.getBoolean(context, "is_first_run", true)
    }

    fun isGdprAccepted(context: Context, ignorePreviousToS: Boolean): Boolean {
        // Unless told otherwise, an earlier terms-of-service acceptance also counts
        if (ignorePreviousToS) {
            return PreferenceStore.getBoolean(context, "pref_gdpr_accepted_2023_04", false)
        } else return PreferenceStore.getBoolean(context, "pref_gdpr_accepted_2023_04", false) ||
                PreferenceStore.getBoolean(context, "pref_tos_accepted", false)
    }

    /**
     * A missing key reads as true, so unlock is required by default.
     */
    fun isHceUnlockRequired(context: Context): Boolean {
        return PreferenceStore.getBoolean(context, "pref_hce_unlock_required", true)
    }

    /**
     * A missing key reads as true, so the HCE tutorial counts as done by default, unlike the other
     * tutorial flags, which default to false.
     */
    fun isHceTutorialCompleted(context: Context): Boolean {
        return PreferenceStore.getBoolean(context, "pref_hce_tut_completed", true)
    }

    fun isOpenDeepLink(context: Context): Boolean {
        return PreferenceStore.getBoolean(context, "pref_open_deep_link", false)
    }

    fun isKeystoreReset(context: Context): Boolean {
        return PreferenceStore.getBoolean(context, "is_keystore_reset", false)
    }

    fun isPhoneVerified(context: Context): Boolean {
        return PreferenceStore.getBoolean(context, "PHONE_VERIFIED", false)
    }

    fun isRegisterTutorialCompleted(context: Context): Boolean {
        return PreferenceStore.getBoolean(context, "pref_register_tut_completed", false)
    }

    fun isRootingAlertAccepted(context: Context): Boolean {
        return PreferenceStore.getBoolean(context, "shared_preferences_rooting_alert_accepted", false)
    }

    fun isTutorialCompleted(context: Context): Boolean {
        return PreferenceStore.getBoolean(context, "tutorial_is_completed", false)
    }

    fun storeCredentials(context: Context, credential: Credential): Boolean {
        try {
            // The API key is written in plain text before the secret is encrypted, so if
            // encryption throws, the new key is already stored beside whatever secret was there
            // before.
            PreferenceStore.putString(context,
                    "shared_preferences_credentials_apikey",
                    credential.getApiKey())
            // The secret is UTF-8 encoded, encrypted with the default key, then Base64-encoded so
            // it can be saved with putString.
            var encryptedApiSecret = Base64.encodeToString(
                    KeystoreCipher.encrypt(
                            context,
                            KeyConstants.defaults.getKey(),
                            credential.getApiSecret().toByteArray(charset("UTF-8"))),
                    Base64.DEFAULT)
            PreferenceStore.putString(
                    context,
                    "shared_preferences_credentials_apisecret",
                    encryptedApiSecret
            )
            return true
        } catch (ex: Exception) {
            // Any failure while encoding, encrypting or writing is logged and reported as false
            // rather than thrown.
            logger.error("Error storing credentials", ex)
            return false
        }
    }

    fun setSystemAnnouncement(context: Context, notification: Notification?) {
        // Passing null deletes the saved announcement rather than storing an empty value.
        if (notification == null) {
            PreferenceStore.remove(context, "pref_system_announcement")
        } else {
            // A new Gson instance serializes the whole Notification to JSON on each call.
            PreferenceStore.putString(context, "pref_system_announcement", Gson().toJson(notification))
        }
    }

    fun setRootingState(context: Context, state: OperatingSystemRootingState) {
        // Because only the ordinal is stored, reordering or inserting OperatingSystemRootingState
        // entries changes what previously stored numbers mean.
        PreferenceStore.putInt(context, "shared_preferences_rooting_state", state.ordinal);
    }

    fun setLastSelectedInstallationId(context: Context, installationId: String?) {
        PreferenceStore.putString(context, "pref_last_selected_installation_id", installationId);
    }

    fun setOpenDeepLink(context: Context, value: Boolean) {
        PreferenceStore.putBoolean(context, "pref_open_deep_link", value);
    }

    fun setKeystoreCanary(context: Context, keystoreCanary: String?) {
        PreferenceStore.putString(context, "keystore_canary", keystoreCanary);
    }

    fun setFirstRun(context: Context, isFirstRun: Boolean) {
        PreferenceStore.putBoolean(context, "is_first_run", isFirstRun);
    }

    fun setGdprAccepted(context: Context) {
        // This setter only ever writes true.
        PreferenceStore.putBoolean(context, "pref_gdpr_accepted_2023_04", true);
    }

    fun setKeystoreReset(context: Context, isKeystoreReset: Boolean) {
        logger.debug("Setting phone keystore reset to: $isKeystoreReset");
        PreferenceStore.putBoolean(context, "is_keystore_reset", isKeystoreReset);
    }

    fun setCookiesPolicyAccepted(context: Context) {
        PreferenceStore.putBoolean(context, "pref_cookies_policy_accepted_2022_01", true);
    }

    fun setAnalyticsEnabled(context: Context, enabled: Boolean) {
        PreferenceStore.putBoolean(context, "pref_analytics_enabled", enabled);
    }

    fun setPhoneVerified(context: Context, verified: Boolean) {
        PreferenceStore.putBoolean(context, "PHONE_VERIFIED", verified);
    }

    fun setRegisterTutorialCompleted(context: Context, completed: Boolean) {
        PreferenceStore.putBoolean(context, "pref_register_tut_completed", completed);
    }

    fun setHceTutorialCompleted(context: Context, completed: Boolean) {
        PreferenceStore.putBoolean(context, "pref_hce_tut_completed", completed);
    }

    fun setRootingAlertAccepted(context: Context, accepted: Boolean) {
        PreferenceStore.putBoolean(context, "shared_preferences_rooting_alert_accepted", accepted);
    }

    fun setTutorialCompleted(context: Context, completed: Boolean) {
        PreferenceStore.putBoolean(context, "tutorial_is_completed", completed);
    }

    fun getCredentials(context: Context): Credential? {
        var apikey = PreferenceStore.getString(context, "shared_preferences_credentials_apikey", "")
        var apisecret = PreferenceStore.getString(context, "shared_preferences_credentials_apisecret", "")
        // Both parts must be present, and a missing key or secret returns null before any
        // decryption is tried.
        if (apikey.isEmpty()) {
            return null
        }
        if (apisecret.isEmpty()) {
            return null
        }
        try {
            // Reverses storeCredentials: Base64 decode, decrypt with the same default key, then
            // read the bytes as UTF-8.
            var unencryptedApiSecret = String(
                    KeystoreCipher.decrypt(context,
                            KeyConstants.defaults.getKey(),
                            Base64.decode(apisecret, Base64.DEFAULT)),
                    charset("UTF-8"))
            // A secret that decrypts to no characters is treated as absent.
            if (unencryptedApiSecret.isEmpty())
            {
                return null
            }
            var credentials = Credential(apikey, unencryptedApiSecret)
            // The Credential's own isValid() check decides the result, so an invalid pair comes
            // back as null.
            return if (credentials.isValid()) {
                credentials
            } else {
                null
            }
        }
        catch (ex: java.lang.Exception) {
            // Bad Base64, a decryption failure or any other exception is logged and yields null,
            // so callers get the same result for corrupt data as for missing data.
            logger.error("Error retrieving credentials", ex)
            return null
        }
    }

    /**
     * Reads the same stored key and secret as getCredentials but decrypts with
     * KeystoreCipher.decryptRsa; the other steps and null cases are the same.
     */
    fun getRsaCredentials(context: Context): Credential? {
        val apikey = PreferenceStore.getString(context, "shared_preferences_credentials_apikey", "")
        var apisecret = PreferenceStore.getString(context, "shared_preferences_credentials_apisecret", "")
        if (apikey.isEmpty()) {
            return null
        }
        if (apisecret.isEmpty()) {
            return null
        }
        try {
            var unencryptedApiSecret = String(KeystoreCipher.decryptRsa(
                            context,
                            KeyConstants.defaults.getKey(),
                            Base64.decode(apisecret, Base64.DEFAULT)),
                    charset("UTF-8"))
            if (unencryptedApiSecret.isEmpty()) {
                return null
            }
            val credential = Credential(apikey, unencryptedApiSecret)
            return if (credential.isValid) credential else null
        } catch (ex: java.lang.Exception) {
            logger.error("Error loading credentials RSA", ex)
            return null
        }
    }

    fun getDatabaseKey(context: Context): ByteArray? {
        // The key is kept as Base64 text of its encrypted bytes, and an empty or missing value
        // returns null.
        val databaseKey = PreferenceStore.getString(context, "shared_preferences_database_key", "")
        if (databaseKey.isEmpty()) {
            logger.debug("Database key is empty")
            return null
        }
        try {
            // Returns the raw decrypted bytes with no text conversion, unlike the credential
            // secret.
            return KeystoreCipher.decrypt(
                    context,
                    KeyConstants.defaults.getKey(),
                    Base64.decode(databaseKey, Base64.DEFAULT))
        } catch (ex: java.lang.Exception) {
            logger.error("Error loading database key", ex)
            return null
        }
    }

    fun storeDatabaseKey(context: Context, key : ByteArray): Boolean {
        try {
            // The key bytes are encrypted as they are with the default key and Base64-encoded for
            // storage; any exception is logged and returns false.
            var encryptedKey = Base64.encodeToString(
                    KeystoreCipher.encrypt(
                            context,
                            KeyConstants.defaults.getKey(),
                            key),
                    Base64.DEFAULT)
            PreferenceStore.putString(context, "shared_preferences_database_key", encryptedKey)
            return true
        } catch (ex: java.lang.Exception) {
            logger.error("Error storing database key", ex)
            return false
        }
    }
}
