package com.oblevex.justin.obscured

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Base64

import com.google.common.hash.Hashing
import com.google.gson.Gson
import com.oblevex.justin.models.ActivationCode
import com.oblevex.justin.models.SaltoHttpError
import com.oblevex.justin.models.device.Device
import com.oblevex.justin.models.device.DevicePatch
import com.oblevex.justin.models.device.DeviceVerification
import com.oblevex.justin.models.error.JustinErrorResponse
import com.oblevex.justin.models.installations.Installation
import com.oblevex.justin.models.installations.KeyDownloadError
import com.oblevex.justin.models.key.Audit
import com.oblevex.justin.models.key.Key

import java.io.IOException
import java.net.HttpURLConnection
import java.nio.charset.Charset

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Methods that call execute() wait for the response on the calling thread; only the
 * fire-and-forget path in downloadKey uses enqueue.
 */
class KeyManager(val prefUtils: AppPreferences, private val storageManager: RealmDataManager) {

    var logger: Logger = LoggerFactory.getLogger(KeyManager::class.java)

    companion object {
        val NETWORK_AUTH_ERROR_ACTION = "com.oblevex.justin.managers.ACTION_NETWORK_AUTHENTICATION_ERROR"
        // Sent back as the count in getInstallationsAndKeys so callers can tell an HTTP 401 apart
        // from other request problems.
        val UNAUTHORIZED_CODE = 401
    }

    private val apiFactory: ApiClient = ApiClient(storageManager)


    /**
     * Call to activate a device with an activation code. In case of success the returned
     * ActivationCode carries the Credential received from the server.
     *
     * @param context needed for reading the device's unique identifier
     * @param activationCode activation code to verify
     */
    fun activateDevice(context: Context, activationCode: String) : ActivationCode? {
        // This check is outside the try below, so a missing identifier reaches the caller as
        // IllegalArgumentException instead of a null result.
        val uniqueDeviceId = prefUtils.getUniqueIdentifier(context)
        if (uniqueDeviceId == null) {
            throw IllegalArgumentException("unique identifier not found")
        }
        val verification = DeviceVerification(activationCode)

        try {
            val deviceVerification = apiFactory.getGatewayServiceFor(ApiClient.CredentialType.PUBLIC).verifyDevice(uniqueDeviceId, verification).execute()
            if (deviceVerification.isSuccessful) {
                // A successful response without a body becomes an exception, which the catch below
                // logs and turns into null.
                if (deviceVerification.body() == null) {
                    throw NullPointerException("credential")
                }
                // Returning the credential here lets the caller select the proper setup for it
                return ActivationCode(true, deviceVerification.body())

            } else {
                // Gson yields null for an empty body, hence the nullable type and the "null" text
                // in the log.
                val saltoHttpError: SaltoHttpError? = Gson().fromJson(
                    deviceVerification.errorBody()?.string(),
                    SaltoHttpError::class.java
                )
                logger.error("Device registration error: {}", saltoHttpError?.toString() ?: "null")
                // Only 403 means the code was rejected; every other failure returns null, the same
                // as an exception.
                return if (deviceVerification.code() == HttpURLConnection.HTTP_FORBIDDEN) {
                    ActivationCode(false)
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            logger.error(e.localizedMessage)
        }
        return null
    }

    /**
     * Store a canary for the keystore.
     *
     * @param context used to encrypt and save the canary
     */
    fun storeKeystoreCanary(context: Context, charset: Charset, uniqueID: String) {

        // Stored before the canary is built, so the identifier is kept even if encryption fails.
        prefUtils.setUniqueIdentifier(context, uniqueID)

        // and generate an encrypted version to use as a canary (Keystore integrity check)
        try {
            val keystoreAlias = KeyConstants.getKeystoreAlias()
            val uniqueDeviceIdBytes = uniqueID.toByteArray(charset)
            val encryptedUniqueDeviceIdBytes = KeystoreCipher.encrypt(context, keystoreAlias, uniqueDeviceIdBytes)
            // Base64.DEFAULT inserts line breaks, so whatever decodes the canary must accept them.
            val encryptedIdBase64 = Base64.encodeToString(encryptedUniqueDeviceIdBytes, Base64.DEFAULT)
            prefUtils.setKeystoreCanary(context, encryptedIdBase64)
        } catch (e: Exception) {
            // A failure is only logged; the caller is not told and the canary preference is not
            // written.
            logger.error("Couldn't generate keystore Canary: " + e.localizedMessage, e)
        }
    }

    /**
     * Get a list of installations. If succeed, each installation key will be requested separately.
     *
     * @return the installation sync result that can be:
     *
     * - [SyncResult.KEY_SUCCESSFULLY_DOWNLOADED] if the user has digital keys.
     * - [SyncResult.REQUEST_PROBLEM] if the user has no keys or the request failed.
     * - [SyncResult.CONNECTION_PROBLEM] if there is a connection problem.
     */
    internal fun getInstallationsAndKeys(fireAndForgetKeysFetching: Boolean = true):  Pair<SyncResult, Int> {
        logger.info("getInstallationsAndKeys")
        try {
            // The second value of the returned pair is the number of installations queued for a
            // key download, 0 when none, -1 on errors, or UNAUTHORIZED_CODE.
            val response = apiFactory.getUserService().installations().execute()
            if (response.isSuccessful) {
                val data = response.body()

                // A missing body or item list throws here and ends as REQUEST_PROBLEM in the
                // generic catch.
                val installations = data!!.items!!
                // Everything starts as DOWNLOADED; only the installations returned by the first
                // store are switched to DOWNLOADING below.
                for (installation in installations) {
                    installation.keyDownloadStatus = Installation.KEY_DOWNLOAD_STATUS_DOWNLOADED
                }

                // The returned list drives the rest: null is reported as REQUEST_PROBLEM, empty as
                // NO_KEY_UPDATES with count 0.
                val needDownloadInstallations = storageManager.storeInstallations(installations, false)

                if (needDownloadInstallations == null) {
                    return Pair(SyncResult.REQUEST_PROBLEM, -1)
                } else if (needDownloadInstallations.isEmpty()) {
                    storageManager.storeInstallations(installations, true)
                    return Pair(SyncResult.NO_KEY_UPDATES, 0)
                } else {
                    for (installation in needDownloadInstallations) {
                        installation.keyDownloadStatus = Installation.KEY_DOWNLOAD_STATUS_DOWNLOADING
                    }

                    storageManager.storeInstallations(installations, true)
                }

                logger.info("getInstallationsKeys")
                for (installation in needDownloadInstallations) {
                    // The stored key is passed on as previousKey so a failed download can put the
                    // old key back.
                    val storedInstallation = storageManager.getInstallationByInstallationId(installation.installationId)

                    // Caught per installation so one failing key does not stop the others; the
                    // result of downloadKey is not used.
                    try{
                        downloadKey(installation, storedInstallation?.key, fireAndForgetKeysFetching)
                    } catch (e : Exception){
                        logger.error("Error request of key 2 {}", e.localizedMessage)
                    }

                }

                // The count is of installations queued, not confirmed; with fire-and-forget their
                // downloads may still be running.
                return Pair(SyncResult.KEY_SUCCESSFULLY_DOWNLOADED, needDownloadInstallations.size)

            } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                return Pair(SyncResult.INSTALLATION_NOT_FOUND, -1)
            } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return Pair(SyncResult.REQUEST_PROBLEM, UNAUTHORIZED_CODE)
            } else {
                return Pair(SyncResult.CONNECTION_PROBLEM, -1)
            }
        } catch (e: IOException) {
            // Must stay before the generic catch. Installations still marked DOWNLOADING from an
            // earlier run are reset to MISSING here.
            logger.error(e.localizedMessage)
            val oldInstallations = storageManager.getInstallationsAndKeys()

            if (oldInstallations != null) {
                val downloadingInstallations = ArrayList<Installation>()
                for (installation in oldInstallations) {
                    if (installation.keyDownloadStatus == Installation.KEY_DOWNLOAD_STATUS_DOWNLOADING) {
                        downloadingInstallations.add(installation)
                    }
                }
                for (installation in downloadingInstallations) {
                    installation.keyDownloadStatus = Installation.KEY_DOWNLOAD_STATUS_MISSING
                }

                storageManager.storeInstallations(oldInstallations, true)
            }
            return Pair(SyncResult.CONNECTION_PROBLEM, -1)
        } catch (e: Exception) {
            logger.error(e.localizedMessage)
            return Pair(SyncResult.REQUEST_PROBLEM, -1)
        }

    }

    /**
     * Download an installation and its relative key, if possible, in order to update locally the
     * stored installation and its key. Internally downloads first the installation data and later
     * the key.
     *
     * @param installationId for getting the associated installation data
     * @param fireAndForgetKeyFetching if true the key request will be fire and forget, otherwise the most of the processing will be executed at the same request thread
     * @param isVisited visited flag to set on the downloaded installation
     * @param forceKeyDownload force key download even when they do not change
     * @return the sync result code that can be:
     *
     * - [SyncResult.KEY_SUCCESSFULLY_DOWNLOADED] if the key was downloaded or is downloading.
     * - [SyncResult.NO_KEY_UPDATES] if the installation keys did not change since the last time they were fetched.
     * - [SyncResult.REQUEST_PROBLEM] if there is a problem fetching the installation.
     * - [SyncResult.INSTALLATION_NOT_FOUND] if there is no installation for the given id.
     * - [SyncResult.CONNECTION_PROBLEM] if there is a connection problem.
     */
    internal fun downloadInstallationAndKey(installationId: String, fireAndForgetKeyFetching: Boolean, isVisited: Boolean, forceKeyDownload: Boolean): SyncResult {
        logger.info("getSingleInstallationAndKey")
        try {
            // An installation unknown locally returns INSTALLATION_NOT_FOUND without any network
            // request.
            val oldInstallation = storageManager.getInstallationByInstallationId(installationId)

            if (oldInstallation == null) {
                return SyncResult.INSTALLATION_NOT_FOUND
            }

            val response = apiFactory.getUserService().installation(installationId).execute()
            if (response.isSuccessful) {
                val installation = response.body()!!

                // The first store keeps the local download status and visited flag instead of the
                // values in the response.
                installation.keyDownloadStatus = oldInstallation.keyDownloadStatus
                installation.isVisited = oldInstallation.isVisited
                // The service sends the installation without its key: the stored key stays.
                installation.key = oldInstallation.key

                val stored = storageManager.storeSingleInstallation(installation, notifyUpdate = false)

                // A failed store (negative result) is ignored when the download is forced.
                return if (stored < 0 && !forceKeyDownload) {
                    SyncResult.REQUEST_PROBLEM
                } else if (oldInstallation.keys != installation.keys || forceKeyDownload) {
                    installation.isVisited = isVisited
                    installation.keyDownloadStatus = Installation.KEY_DOWNLOAD_STATUS_DOWNLOADING
                    storageManager.storeSingleInstallation(installation, !isVisited, true)
                    // With fire-and-forget this returns KEY_SUCCESSFULLY_DOWNLOADED while the
                    // request is still pending.
                    downloadKey(installation, oldInstallation.key, fireAndForgetKeyFetching)
                } else {
                    SyncResult.NO_KEY_UPDATES
                }
            } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                return SyncResult.INSTALLATION_NOT_FOUND
            } else {
                return SyncResult.CONNECTION_PROBLEM
            }
        } catch (e: IOException) {
            logger.error(e.localizedMessage)
            return SyncResult.CONNECTION_PROBLEM
        } catch (e: Exception) {
            logger.error(e.localizedMessage)
            return SyncResult.REQUEST_PROBLEM
        }
    }

    /**
     * Download an installation key in order to update locally the stored key.
     *
     * @param installation for the associated installation data
     * @return the sync result code that can be:
     * @param previousKey the previous key to not overwrite with the failed key and internal data
     *
     * - [SyncResult.KEY_SUCCESSFULLY_DOWNLOADED] if the key was downloaded.
     * - [SyncResult.KEY_NOT_FOUND] if no key was found for the given installation id.
     * - [SyncResult.REQUEST_PROBLEM] if there is a problem fetching the key.
     * - [SyncResult.CONNECTION_PROBLEM] if there is a connection problem.
     */
    private fun downloadKey(installation: Installation, previousKey: Key?, fireAndForgetKeyFetching: Boolean): SyncResult {
        logger.info("getSingleInstallationKey - {}", installation.installationId)

        val keyHeader = installation.keyHeader
        // A missing or blank header id makes no request and marks the key MISSING.
        if (keyHeader == null || keyHeader.id == null || keyHeader.id!!.isBlank()) {
            installation.keyDownloadStatus = Installation.KEY_DOWNLOAD_STATUS_MISSING
            storageManager.storeSingleInstallation(installation)

            // since val response could not be successful due to the lack of keys, then
            // we assume that there cannot be a connection problem but a request problem (missing data)
            return SyncResult.REQUEST_PROBLEM
        }

        try {
            val keyApiGetKey = apiFactory.getUserService().getKey(keyHeader.id!!)
            // Returns success at once; the real outcome only reaches storage through the
            // callbacks.
            if (fireAndForgetKeyFetching) {
                keyApiGetKey.enqueue(object : Callback<Key> {
                    override fun onFailure(call: Call<Key>, t: Throwable) {
                        logger.error("onFailure", t)
                        // On failure the status becomes MISSING and installation.key is left as it
                        // is.
                        installation.keyDownloadStatus = Installation.KEY_DOWNLOAD_STATUS_MISSING
                        storageManager.storeSingleInstallation(installation)
                    }

                    override fun onResponse(call: Call<Key>, response: Response<Key>) {
                        processKeyResponse(response, installation, previousKey)
                        // we can ignore the result since it was downloaded in background
                    }
                })

                return SyncResult.KEY_SUCCESSFULLY_DOWNLOADED
            } else {
                try {
                    val response = keyApiGetKey.execute()
                    return processKeyResponse(response, installation, previousKey)
                } catch (e: IOException) {
                    installation.keyDownloadStatus = Installation.KEY_DOWNLOAD_STATUS_MISSING
                    storageManager.storeSingleInstallation(installation)
                    logger.debug("Key download error", e)
                    return SyncResult.REQUEST_PROBLEM;
                }
            }
        } catch (e: Exception) {
            // Covers exceptions thrown while building or enqueuing the request.
            installation.keyDownloadStatus = Installation.KEY_DOWNLOAD_STATUS_MISSING
            storageManager.storeSingleInstallation(installation)
            logger.error(e.localizedMessage)
            return SyncResult.REQUEST_PROBLEM
        }

    }

    private fun processKeyResponse(response: Response<Key>, installation: Installation, previousDigitalKey: Key?): SyncResult {
        try {
            val result: SyncResult

            if (response.isSuccessful) {
                val newDigitalKey = response.body()!!
                // The remote image is decoded before the merge; when a local image exists the
                // merged result, re-encoded, replaces it.
                newDigitalKey.image = ImageDecoder.decode(newDigitalKey.image)
                newDigitalKey.updateTimezones()
                val remoteImage = newDigitalKey.image
                // The stored key's image, from the key passed in: the installation may come from
                // the service without it.
                val localImage = previousDigitalKey?.image
                if (localImage != null && remoteImage != null) {
                    newDigitalKey.image = DigitalKey(localImage).merge(DigitalKey(remoteImage)).serialize()
                }

                installation.key = newDigitalKey
                installation.keyDownloadStatus = Installation.KEY_DOWNLOAD_STATUS_DOWNLOADED
                // Every newly downloaded key clears the visited flag.
                installation.isVisited = false

                result = SyncResult.KEY_SUCCESSFULLY_DOWNLOADED
            } else {
                val error = KeyDownloadError()
                error.httpErrorCode = response.code()

                try {
                    // A body that cannot be parsed is only logged; the HTTP code is still recorded
                    // in the error.
                    val justinError = Gson().fromJson(response.errorBody()!!.string(), JustinErrorResponse::class.java)
                    error.justinErrorCode = justinError.code
                    error.justinErrorMessage = justinError.message
                } catch (e: Exception) {
                    logger.error("Error parsing gson form Cloud custom error")
                }

                installation.keyDownloadError = error
                installation.keyDownloadStatus = Installation.KEY_DOWNLOAD_STATUS_MISSING

                // 404 removes the key; any other error restores previousDigitalKey when there is
                // one.
                if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                    installation.key = null
                    result = SyncResult.KEY_NOT_FOUND
                } else { // in other error case preserve the local stored digital key
                    if (previousDigitalKey != null) {
                        installation.key = previousDigitalKey
                    }
                    result = SyncResult.CONNECTION_PROBLEM
                }
            }
            // Stored on both paths; a storage exception becomes REQUEST_PROBLEM.
            storageManager.storeSingleInstallation(installation, false)
            return result
        } catch (e: Exception) {
            logger.error(e.localizedMessage)
            return SyncResult.REQUEST_PROBLEM
        }
    }

    /**
     * Call to register the device with the Salto services.
     *
     * @return an error message if the registration failed or null otherwise.
     */
    @SuppressLint("MissingPermission")
    fun registerDevice(context: Context, phoneNumber: String): SaltoHttpError? {
        // Nothing to register: a rule violation, as null would mean a successful registration.
        if (TextUtils.isEmpty(phoneNumber)) {
            logger.error("Empty phone number in registration")
            return SaltoHttpError(SaltoHttpError.GENERIC_RULE_VIOLATION)
        }

        return try {
            val registrationID = storageManager.getStoredDevice()?.registrationID
            val fcmRegistrationToken = FcmRegistrationRequest(registrationID).execute()

            var regId = fcmRegistrationToken?.registrationId

            logger.info("FCM registration success")
            logger.debug("registering device (regId = $regId)")
            val charset = Charset.forName("UTF-8")
            // SHA-1 of the UTF-8 phone number as 40 lowercase hex characters; the same number
            // always gives the same identifier.
            val uniqueID = Hashing.sha1().hashString(phoneNumber, charset).toString()
            // Written before the registration request, so identifier and canary exist even if
            // registration fails.
            storeKeystoreCanary(context, charset, uniqueID)

            Analytics.track(Analytics.AnalyticsCategory.REGISTRATION, Analytics.Action.REGISTER_PHONE, uniqueID)

            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val secureElementState = SecureElementStateProvider.getInstance(context).secureElementState
            // Configuration.getLocales needs API 24 or later; the first locale supplies country
            // and language.
            val locale = context.resources.configuration.locales[0]

            val device = Device(phoneNumber,
                Device.OperatingSystem.Android.value,
                prefUtils.getRootingState(context).value,
                secureElementState,
                Build.VERSION.RELEASE.toString(),
                DeviceInfo.current(),
                telephonyManager.simOperator,
                telephonyManager.networkOperatorName,
                regId,
                locale.country,
                locale.language,
                "2.7.9"
            )

            apiFactory.clearCache()
            val deviceRegistration = apiFactory.getGatewayServiceFor(ApiClient.CredentialType.PUBLIC).register(device).execute()
            if (deviceRegistration.isSuccessful) {
                // The device is stored locally only after the server accepts it.
                storageManager.storeDevice(device)
                null
            } else {
                // 412 maps to DEVICE_WITHOUT_DIGITALKEYS without reading the body; other codes are
                // parsed from it.
                val saltoHttpError: SaltoHttpError? = if (deviceRegistration.code() == HttpURLConnection.HTTP_PRECON_FAILED) {
                    // 412 precondition failed
                    SaltoHttpError(SaltoHttpError.DEVICE_WITHOUT_DIGITALKEYS)
                } else {
                    Gson().fromJson(
                        deviceRegistration.errorBody()?.string(),
                        SaltoHttpError::class.java
                    )
                }
                logger.error("Device registration error: $saltoHttpError")
                saltoHttpError
            }
        } catch (e: Exception) {
            // Any exception, FCM and canary steps included, ends as SaltoHttpError.UNEXPECTED.
            logger.error("Error :" + e.message)
            SaltoHttpError(SaltoHttpError.UNEXPECTED);
        }
    }

    /**
     * Send the list of audits for a given installationID.
     *
     * @param installationId string
     * @param audits list of audits
     * @return true If successful, otherwise false.
     */
    internal fun sendAudits(installationId: String, audits: List<Audit>): Boolean {

        // Both exceptions and non-success responses return false.
        try {
            logger.info("Sending audits {} audits for installation {}", audits.size, installationId);

            val updateAuditResult = apiFactory.getUserService().sendAudits(installationId, ArrayList(audits)).
                execute()
            if ( updateAuditResult.isSuccessful ) {
                return true
            }

        } catch (e: Exception) {
            logger.error(e.localizedMessage)
        }
        return false

    }

    /**
     * Patches the device's information stored at the cloud.
     *
     * @param context needed to fetch the device's unique identifier
     * @param devicePatch object containing the description to update, cannot be null
     * @return true if the device was successfully patched, false otherwise
     */
    fun patchDevice(context: Context, devicePatch: DevicePatch): Boolean {
        val uniqueDeviceId = prefUtils.getUniqueIdentifier(context)
        // isEmpty treats null and "" alike, so the !! below cannot fail.
        if (TextUtils.isEmpty(uniqueDeviceId)) {
            throw IllegalArgumentException("unique identifier not found")
        }
        val call = apiFactory.getGatewayService().patchDevice(uniqueDeviceId!!, devicePatch)

        try {
            val response = call.execute()
            // A non-success response becomes an IOException so the same catch handles it and
            // returns false.
            if (!response.isSuccessful) {
                val errorBodyString = response.errorBody()?.string()
                throw IOException("Unexpected code $errorBodyString")
            }
            return true
        } catch (e: IOException) {
            logger.error(e.localizedMessage, e)
            return false
        }
    }

    /**
     * Each entry has its own code from 0 to 5; keep codes unique when adding entries.
     */
    enum class SyncResult constructor(val code: Int) {
        NO_KEY_UPDATES(0),
        KEY_SUCCESSFULLY_DOWNLOADED(1),
        KEY_NOT_FOUND(2),
        REQUEST_PROBLEM(3),
        CONNECTION_PROBLEM(4),
        INSTALLATION_NOT_FOUND(5);
    }

}
