/*
 * Starts Host Card Emulation door opening by registering three pieces with
 * DigitalKeySynchronizer.initHce: a retriever that maps a key identifier to a stored installation
 * and returns its key image, a callback that writes SDK-updated keys back to storage, and result
 * handlers that store audit trails, report Analytics events and show HUD icons. The anonymous
 * objects share two locals of startHceOpening, keySDK and foundInstallation. Retrieve fills them
 * in and the callbacks read them later, so the callbacks depend on retrieve having run first.
 * Errors raised during initialization are caught and reported under FEATURE_HCE rather than as
 * opening events.
 */
package com.oblevex.justin.obscured

import android.content.Context
import com.oblevex.justin.R
import com.oblevex.justin.models.installations.Installation
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import java.util.Locale
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Holds only its injected collaborators; per-opening state lives in locals of startHceOpening, so
 * each call starts with fresh keySDK and foundInstallation values.
 */
class HceOpeningController(
    private val mContext: Context,
    private val storageManager: RealmDataManager,
    private val auditManager: AuditManager,
    private val prefUtils: AppPreferences
) {

    private val logger: Logger = LoggerFactory.getLogger(HceOpeningController::class.java)

    /**
     * Only the exception type caught below is handled, and only around the initHce call itself;
     * any other throwable escapes to the caller.
     */
    fun startHceOpening() {
        try {
            // Image handed to the SDK by the latest retrieve; onDigitalKeyUpdated compares the
            // stored image with it to tell whether the database changed in the meantime.
            var keySDK: String? = null
            // Assigned as soon as the lookup succeeds and before the key checks, so it still names
            // the installation when retrieve then throws for a missing or invalid key.
            var foundInstallation: Installation? = null


            DigitalKeySynchronizer.initHce(
                mContext,
                object : DigitalKeyRetriever {
                    // Every failure path here throws the exception with code 402: no installation,
                    // no key or an invalid one, or a null image.
                    override fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey {
                        logger.info("HCE - startLockOpening")

                        // A null identifier skips the lookup and leaves installation null, which
                        // ends in code 402 just like an unknown id. The identifier goes through
                        // InstallationIdMapper.fromKeyId before the database lookup.
                        val installation = digitalKeyRetrieveParams.identifier()?.let {
                            storageManager.getInstallationByInstallationId(InstallationIdMapper.fromKeyId(it))
                        }
                        if (installation == null) {
                            logger.error("No installation found")
                            throw JustinException(402)
                        }

                        foundInstallation = installation
                        // Rejects both a missing key and a key whose isValid returns false, with
                        // the same code as a missing installation.
                        if (installation.key == null || installation.key?.isValid() == false) {
                            logger.error("No key found")
                            throw JustinException(402)
                        }

                        // Set before the null check below, so a key with a null image leaves
                        // keySDK null and still throws 402.
                        keySDK = installation.key?.image
                        return DigitalKey(
                            keySDK
                                ?: throw JustinException(402)
                        )
                    }
                },
                object : DigitalKeyUpdatedCallback {
                    // Only logs and reports OPENING_FAILURE; storage and audit data stay
                    // untouched.
                    override fun onError(ex: JustinException) {
                        logger.info(String.format(Locale.getDefault(), "HCE - onFailure: => %s(%d)", ErrorMessages.forCode(ex.errorCode), ex.errorCode))
                        reportOpeningResult(
                            Analytics.AnalyticsCategory.KEY_OPENING_HCE,
                            Analytics.Action.OPENING_FAILURE
                        )
                    }

                    override fun onDigitalKeyUpdated(
                        newDigitalKey: DigitalKey,
                        digitalKeyRetrieveParams: DigitalKeyRetrieveParams
                    ) {
                        logger.info("HCE - onDigitalKeyUpdated")
                        // Uses the same identifier-to-installation lookup as retrieve, but here
                        // any miss just logs and returns, since this callback returns nothing.
                        val installation = digitalKeyRetrieveParams.identifier()?.let {
                            storageManager.getInstallationByInstallationId(InstallationIdMapper.fromKeyId(it))
                        }

                        if (installation == null) {
                            logger.info("HCE - onKeyUpdate: Cannot find keys")
                            return
                        }

                        if (installation.key == null || installation.key?.isValid() == false) {
                            logger.info("HCE - onKeyUpdate: Key for given installation is not valid or doesn't exist")
                            return
                        }

                        // Writes only when the stored image still equals the one retrieve handed
                        // out. Example: retrieve returned image A, then another write put B in the
                        // database; B differs from A, so the SDK's new key is dropped rather than
                        // overwriting B.
                        if (installation.key?.image == keySDK) {
                            // The stored key may have been modified in the DB since the key was retrieved.
                            val newKeySDK: String? = newDigitalKey.serialize()
                            // An SDK key that serializes to the same string as the handed-out
                            // image causes no database write.
                            if (keySDK != newKeySDK) {
                                // Store new key into DB
                                installation.key?.image = newKeySDK
                                // The new image is set on the fetched installation's key object
                                // just before this call, so it writes that changed installation
                                // back.
                                storageManager.storeSingleInstallation(
                                    installation = installation,
                                    checkVisited = false,
                                    notifyUpdate = true
                                )
                                logger.info("HCE - onKeyUpdate: Updated key saved")
                            } else {
                                logger.info("HCE - onKeyUpdate: No key saved as no changes found")
                            }
                        } else {
                            logger.info("HCE - onKeyUpdate: Key has been modified in the DB since the process began, don't store SDK key")
                        }
                    }

                    // The audit trail is stored first for every result, under foundInstallation's
                    // id, which is null if retrieve never set it. The result code is then matched
                    // against an explicit list, and codes outside the list fall through to the
                    // grouped mapping at the end.
                    override fun onSuccess(justinResult: AuditTrail) {
                        logger.info("HCE - onSuccess, opResult: " + justinResult.opResult())
                        auditManager.storeAuditTrail(justinResult.auditData(), foundInstallation?.installationId)
                        // Code 2 reports ACCESS_GRANTED and is the only listed code that shows no
                        // HUD icon.
                        if (justinResult.opResult() == 2) {
                            reportOpeningResult(
                                Analytics.AnalyticsCategory.KEY_OPENING_HCE,
                                Analytics.Action.ACCESS_GRANTED
                            )
                        } else if (justinResult.opResult() == 3) {
                            reportOpeningResult(
                                Analytics.AnalyticsCategory.KEY_OPENING_HCE,
                                Analytics.Action.ACCESS_REJECTED
                            )
                            // The error icon is shown for 3, 7, 27 and 11; codes 6, 10, 14, 18 and
                            // 22 show the success icon, and 26 shows the info icon.
                            HudNotifier.show(
                                mContext,
                                R.drawable.ic_hud_error
                            )
                        } else if (justinResult.opResult() == 6) {
                            reportOpeningResult(
                                Analytics.AnalyticsCategory.KEY_OPENING_HCE,
                                Analytics.Action.DOOR_IN_OFFICE
                            )
                            HudNotifier.show(
                                mContext,
                                R.drawable.ic_hud_success
                            )
                        } else if (justinResult.opResult() == 10) {
                            reportOpeningResult(
                                Analytics.AnalyticsCategory.KEY_OPENING_HCE,
                                Analytics.Action.END_OFFICE
                            )
                            HudNotifier.show(
                                mContext,
                                R.drawable.ic_hud_success
                            )
                        } else if (justinResult.opResult() == 14) {
                            reportOpeningResult(
                                Analytics.AnalyticsCategory.KEY_OPENING_HCE,
                                Analytics.Action.OPENING_ROLLER
                            )
                            HudNotifier.show(
                                mContext,
                                R.drawable.ic_hud_success
                            )
                        } else if (justinResult.opResult() == 18) {
                            reportOpeningResult(
                                Analytics.AnalyticsCategory.KEY_OPENING_HCE,
                                Analytics.Action.CLOSING_ROLLER
                            )
                            HudNotifier.show(
                                mContext,
                                R.drawable.ic_hud_success
                            )
                        } else if (justinResult.opResult() == 22) {
                            reportOpeningResult(
                                Analytics.AnalyticsCategory.KEY_OPENING_HCE,
                                Analytics.Action.STOP_ROLLER
                            )
                            HudNotifier.show(
                                mContext,
                                R.drawable.ic_hud_success
                            )
                        } else if (justinResult.opResult() == 26) {
                            reportOpeningResult(
                                Analytics.AnalyticsCategory.KEY_OPENING_HCE,
                                Analytics.Action.WAIT_SECOND_CARD
                            )
                            HudNotifier.show(
                                mContext,
                                R.drawable.ic_hud_info_icon
                            )
                        } else if (justinResult.opResult() == 7) {
                            reportOpeningResult(
                                Analytics.AnalyticsCategory.KEY_OPENING_HCE,
                                Analytics.Action.PIN_REQUIRED
                            )
                            HudNotifier.show(
                                mContext,
                                R.drawable.ic_hud_error
                            )
                        } else if (justinResult.opResult() == 27) {
                            reportOpeningResult(
                                Analytics.AnalyticsCategory.KEY_OPENING_HCE,
                                Analytics.Action.FINGERPRINT_REQUIRED
                            )
                            HudNotifier.show(
                                mContext,
                                R.drawable.ic_hud_error
                            )
                        } else if (justinResult.opResult() == 11) {
                            reportOpeningResult(
                                Analytics.AnalyticsCategory.KEY_OPENING_HCE,
                                Analytics.Action.KEY_CANCELLED
                            )
                            HudNotifier.show(
                                mContext,
                                R.drawable.ic_hud_error
                            )

                            logger.error("HCE - onSuccess: Key is cancelled, deleting")

                            // The installation is read again by foundInstallation's id instead of
                            // reusing that object, so deletion acts on the current database row.
                            // If the row is gone, or its key is already missing or invalid,
                            // nothing is deleted.
                            val installation =
                                foundInstallation?.installationId?.let {
                                    storageManager.getInstallationByInstallationId(it)
                                }

                            if (installation == null) {
                                logger.error("HCE - onSuccess (cancelled): Cannot find keys")
                                return
                            }

                            if (installation.key == null || installation.key?.isValid() == false) {
                                logger.error("HCE - onSuccess (cancelled): Key for given installation is not valid or doesn't exist")
                                return
                            }

                            // Deletes by id, so the whole installation is removed, not only its
                            // key.
                            storageManager.deleteInstallation(installation.installationId)
                            logger.info("HCE - onSuccess (cancelled): Key deleted")
                        } else {
                            // Codes outside the explicit list are grouped by
                            // OperationResultMapper. Only the four groups matched here produce an
                            // event; any other group is ignored without logging.
                            when (OperationResultMapper.toResult(justinResult.opResult())) {
                                OperationResultMapper.OperationResult.UNKNOWN_RESULT -> reportOpeningResult(
                                    Analytics.AnalyticsCategory.KEY_OPENING_HCE,
                                    Analytics.Action.GROUP_UNKNOWN_RESULT
                                )
                                OperationResultMapper.OperationResult.FAILURE -> reportOpeningResult(
                                    Analytics.AnalyticsCategory.KEY_OPENING_HCE,
                                    Analytics.Action.GROUP_FAILURE
                                )
                                OperationResultMapper.OperationResult.ACCEPTED -> reportOpeningResult(
                                    Analytics.AnalyticsCategory.KEY_OPENING_HCE,
                                    Analytics.Action.GROUP_ACCEPTED
                                )
                                OperationResultMapper.OperationResult.REJECTED -> reportOpeningResult(
                                    Analytics.AnalyticsCategory.KEY_OPENING_HCE,
                                    Analytics.Action.GROUP_REJECTED
                                )
                                else -> {}
                            }
                        }
                    }
                },
                prefUtils.isHceUnlockRequired(mContext)
            )
        } catch (e: JustinException) {
            // Error code 503 is reported as NOT_AVAILABLE; every other code of the exception
            // counts as INITIALIZATION_ERROR.
            if (e.errorCode == 503) {
                logger.debug("Host Card Emulation not available in host")
                reportOpeningResult(
                    Analytics.AnalyticsCategory.FEATURE_HCE,
                    Analytics.Action.NOT_AVAILABLE
                )
            } else {
                logger.debug("Host Card Emulation initialization error")
                reportOpeningResult(
                    Analytics.AnalyticsCategory.FEATURE_HCE,
                    Analytics.Action.INITIALIZATION_ERROR
                )
            }
        }
    }

    /**
     * Every event from this class is tagged with the unique identifier kept in preferences.
     */
    private fun reportOpeningResult(
        category: Analytics.AnalyticsCategory,
        action: Analytics.Action
    ) {
        Analytics.track(category, action, prefUtils.getUniqueIdentifier(mContext))
    }
}
