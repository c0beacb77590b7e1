/*
 * Runs as a background task that compares the stored device record with current values (app
 * version, secure element state, push registration ID and locale) and sends only the fields that
 * differ to the server, as one patch. The Device object is changed in memory together with the
 * patch, but it is saved only after patchDevice succeeds. The task returns true only when a patch
 * was sent and saved. It returns false when the phone is unverified, there is no database or
 * device, nothing changed, the patch is refused, or any exception is thrown.
 */
package com.oblevex.justin.obscured

import android.content.Context
import android.os.AsyncTask
import com.oblevex.justin.models.device.Device
import com.oblevex.justin.models.device.DevicePatch
import com.oblevex.justin.models.user.Credential
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Locale

internal class DeviceInfoUpdateTask(
    val context: Context,
    val networkManager: KeyManager,
    val storageManager: RealmDataManager,
    val prefUtils: AppPreferences,
) : AsyncTask<Void, Void, Boolean>() {

    val logger: Logger = LoggerFactory.getLogger(DeviceInfoUpdateTask::class.java)

    override fun doInBackground(vararg params: Void?): Boolean {
        try {
            // These guards run before any device data is read, so an unverified phone or a missing
            // database never reaches the network.
            if (!prefUtils.isPhoneVerified(context)) {
                return false
            } else if (!storageManager.getDatabaseExists()) {
                return false
            } else {
                val patch = DevicePatch()
                var changed = false

                val device: Device =
                    storageManager.device ?: return false

                val appVersion = "2.7.9"
                // The stored version is compared with a fixed string, so any difference, including
                // a stored null, adds the field to the patch.
                if (appVersion != device.appVersion) {
                    patch.appVersion = appVersion
                    device.appVersion = appVersion
                    changed = true
                }

                val secureElementState = SecureElementStateProvider
                    .getInstance(context)
                    .secureElementState
                // The null check is explicit, so a state missing from the record is always sent,
                // even if the provider returns null too.
                if (device.secureElementState == null || secureElementState != device.secureElementState) {
                    patch.setSecureElementState(secureElementState)
                    device.secureElementState = secureElementState
                    changed = true
                }

                val fcmToken = device.registrationID
                val fcmResult =
                    FcmRegistrationRequest(fcmToken).execute()

                val credentials: Credential? = storageManager.loadCredentials()

                // The new ID is taken whenever the request succeeds and credentials exist, even if
                // it equals the old one. In that case a patch is always sent.
                if (fcmResult != null && fcmResult.isSuccess && credentials != null) {
                    patch.registrationID = fcmResult.registrationId
                    device.registrationID = fcmResult.registrationId
                    changed = true
                }

                // Update user locale if it has changed
                val userLocale: Locale = context.resources.configuration.locale
                var countryChanged = false
                var languageChanged = false

                // A missing stored value counts as changed, and case is ignored: stored "us"
                // against locale "US" counts as unchanged.
                device.localeCountry?.let {
                    countryChanged = !it.equals(userLocale.country, ignoreCase = true)
                } ?: run { countryChanged = true }
                device.localeLanguage?.let {
                    languageChanged = !it.equals(userLocale.language, ignoreCase = true)
                } ?: run { languageChanged = true }

                // Country and language are sent together, even when only one of them differs.
                if (countryChanged || languageChanged) {
                    patch.localeCountry = userLocale.country
                    patch.localeLanguage = userLocale.language
                    changed = true

                    device.localeCountry = userLocale.country
                    device.localeLanguage = userLocale.language
                }

                if (changed) {
                    // If the patch is refused, nothing is saved and control falls to the final
                    // return. The in-memory device still holds the new values.
                    if (networkManager.patchDevice(context, patch)) {
                        storageManager.storeDevice(device)
                        return true
                    }
                } else {
                    // No changes
                    return false
                }
            }
        } catch (e: Exception) {
            logger.error("Error updating device information", e)
            return false
        }
        // Reached only when the service refused the patch: nothing was stored.
        return false
    }
}
