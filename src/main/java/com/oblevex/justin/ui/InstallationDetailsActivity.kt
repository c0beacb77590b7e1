/*
 * Shows one stored installation and opens its lock over Bluetooth LE. The installation id comes
 * from the "installationId" intent extra. The screen shows the key's room, validity dates,
 * message, phone, map and logo. On the open button, a short tap starts a standard opening and a
 * long hold starts an office-mode opening. Either way the call chain is beginOpening,
 * checkLocationPermission, checkBluetooth, checkLocationEnabled and then startBleOpening, whose
 * SDK callbacks feed showOpeningMessage and reestablishUIAfterConnection until onConnectionTimeout
 * closes the dialog. The fields isOpening, openingDialog, installation and retryEnabled are shared
 * across these steps. Local broadcast receivers live between onResume and onPause, and the refresh
 * task runs on a swipe or on onRestart.
 */
package com.oblevex.justin.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.Typeface
import android.location.LocationManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.TextPaint
import android.text.TextUtils
import android.text.util.Linkify
import android.util.TypedValue
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import butterknife.BindView
import butterknife.ButterKnife

import com.oblevex.justin.R
import com.oblevex.justin.SaltoBaseApplication
import com.oblevex.justin.api.hce.HCEService
import com.oblevex.justin.models.installations.Installation
import com.oblevex.justin.obscured.Analytics
import androidx.core.content.ContextCompat
import com.oblevex.justin.obscured.KeyCallback
import com.oblevex.justin.obscured.DateFormatter
import com.oblevex.justin.obscured.DateConverter
import com.oblevex.justin.obscured.ErrorMapper
import com.oblevex.justin.obscured.HceServiceController
import com.oblevex.justin.obscured.DigitalKey
import com.oblevex.justin.obscured.DigitalKeyRetrieveParams
import android.app.AlertDialog
import com.oblevex.justin.obscured.KeyManager
import com.oblevex.justin.obscured.KeyManager.SyncResult
import com.oblevex.justin.obscured.OperationResultMapper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.oblevex.justin.obscured.LoggingInitializer
import com.oblevex.justin.obscured.UnlockingParams
import com.oblevex.justin.obscured.PermissionHelper
import com.oblevex.justin.obscured.BluetoothHelper
import com.oblevex.justin.obscured.NotificationHelper
import com.oblevex.justin.obscured.ThreadUtils
import com.oblevex.justin.obscured.JustinSdk
import com.oblevex.justin.obscured.JustinCallback
import com.oblevex.justin.obscured.AuditTrail
import com.oblevex.justin.obscured.OpeningMode
import com.github.amlcurran.showcaseview.targets.ViewTarget
import com.github.amlcurran.showcaseview.ShowcaseView
import com.oblevex.justin.ui.views.OpeningDialog
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.util.Locale

/**
 * Implementing SwipeRefreshLayout.OnRefreshListener lets the swipe widget call onRefresh directly,
 * because createLoadRunnable registers this activity as its listener.
 */
class InstallationDetailsActivity : BaseActivity(false, true), SwipeRefreshLayout.OnRefreshListener {
    // ===========================================================
    // Constants
    // ===========================================================
    private val DETAILS_REQUEST_CODE = 500
    /**
     * onRequestPermissionsResult handles only this request code and hands every other code to the
     * superclass.
     */
    private val PERMISSION_REQUEST_CODE = 100
    /**
     * Passed to OpeningDialog.setDuration each time a new opening dialog is created in
     * showOpeningDialog.
     */
    private val DIALOG_TIMEOUT = 10000

    // ===========================================================
    // Fields
    // ===========================================================
    private var showcaseView: ShowcaseView? = null
    /**
     * Counts clicks on the tutorial. Step 0 moves the highlight to the open button and step 1
     * hides the tutorial. When the buttons row is hidden it starts at 1, so the first click ends
     * the tutorial.
     */
    private var tutorialStep = 0

    /**
     * Non-null only between showOpeningDialog and hideOpeningDialog. Other code checks
     * dialog?.isShowing on it before writing any result, so setting it to null stops all later
     * result updates.
     */
    private var openingDialog: OpeningDialog? = null

    /**
     * Stops a second startLockOpening while one is running. It is set true in startBleOpening and
     * cleared on failure, in reestablishUIAfterConnection and on an exception. onConnectionTimeout
     * only hides the dialog while it is false. handleInstallationUpdate will not leave the screen
     * while it is true.
     */
    private var isOpening = false

    /**
     * Set on ACTION_DOWN of the open button. The ACTION_UP branch compares it against 500 ms to
     * spot a tap, and startOfficeMode compares it against longPressDelay to confirm a long hold.
     */
    private var lastPressTime: Long = 0
    /**
     * Stays null until createLoadRunnable finds a stored installation that has a key. Receivers,
     * the refresh task and the opening callbacks all read it.
     */
    private var installation: Installation? = null
    /**
     * Reset to false when an opening starts and set true when the SDK reports onConnecting. For
     * lock-found errors other than 402 and 414, it picks "please try again" when true and "no
     * locks found" when false.
     */
    private var retryEnabled = false

    /**
     * A single builder is changed in place: STANDARD_MODE on a short tap, OFFICE_MODE on a long
     * hold. build() only runs inside startBleOpening, so the mode set just before beginOpening is
     * the one sent to the SDK.
     */
    private val openingModeConfig = UnlockingParams.Builder()
            .setOpeningMode(OpeningMode.STANDARD_MODE)

    /**
     * Created while the activity is built, so it uses the main thread's Looper. removeCallbacks on
     * ACTION_UP only cancels runnables posted through this same Handler.
     */
    private val handler = Handler()
    /**
     * Used twice: as the hold time before officeModeRunnable fires, and as the length of the fade
     * that plays while the button is held.
     */
    private var longPressDelay: Long = 2000

    // ===========================================================
    // Runnables
    // ===========================================================

    private val officeModeRunnable = Runnable { startOfficeMode() }

    // Receivers
    private val mHandleNetworkAuthenticationErrorReceiver = object : BroadcastReceiver() {
        // Tracks the authentication error, then shows a non-cancellable dialog. Its only button
        // logs the user out, so the user cannot dismiss it and stay on this screen.
        override fun onReceive(context: Context, intent: Intent) {
            logger.debug("mHandleNetworkAuthenticationErrorReceiver")
            Analytics.track(Analytics.AnalyticsCategory.REGISTRATION, Analytics.Action.AUTH_ERROR_REGISTER_AGAIN,
                    prefUtils.getUniqueIdentifier(this@InstallationDetailsActivity))
            val message = resources.getString(R.string.generic_dialog_authentication_register)
            val builder = AlertDialog.Builder(this@InstallationDetailsActivity).setMessage(message).setCancelable(false)
            builder.setPositiveButton(R.string.generic_ok) { _, _ -> this@InstallationDetailsActivity.logOut() }.show()
        }
    }

    /**
     * Passes every installation-updated broadcast to handleInstallationUpdate, which decides
     * whether to reload or leave.
     */
    private val mHandleSingleInstallationChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            this@InstallationDetailsActivity.handleInstallationUpdate(intent)
        }
    }

    private val mHandleSingleInstallationDeletedReceiver = object : BroadcastReceiver() {
        // Leaves the screen only when the deleted id equals the shown installation's id, ignoring
        // case. Kotlin's String?.equals returns true when both sides are null.
        override fun onReceive(context: Context, intent: Intent?) {
            val extras = intent?.extras
            if (extras != null) {
                // A bundle with no entries is ignored, so a deleted broadcast with empty extras
                // does nothing.
                if (extras.size() >= 1) {
                    val installationId = extras.getString("EXTRA_INSTALLATION_ID")
                    if (this@InstallationDetailsActivity.installation?.installationId.equals(installationId, ignoreCase = true)) {
                        // The dialog is dismissed first because onBackPressed only calls
                        // super.onBackPressed when no opening dialog is showing.
                        this@InstallationDetailsActivity.hideOpeningDialog()
                        this@InstallationDetailsActivity.onBackPressed()
                    }
                }
            }
        }
    }

    // ===========================================================
    // Methods - Private
    // ===========================================================

    private fun hideOpeningDialog() {
        // Dismisses only when the fragment holds a dialog, then drops the reference and turns the
        // open controls back on. After this, any late SDK result finds openingDialog null and
        // shows nothing.
        this.openingDialog?.takeIf { it.dialog != null }?.dismiss()
        openingDialog = null
        this.enableOpenUi()
    }

    /**
     * While the tutorial overlay is visible, a tap only dismisses it, marks the tutorial completed
     * and returns without opening. Otherwise the permission and hardware checks begin, ending in
     * startBleOpening.
     */
    private fun beginOpening() {
        this.showcaseView?.takeIf { it.isShowing }?.let {
            it.hide()
            this.prefUtils.setTutorialCompleted(this, true)
            this.hideTutorialAndEnable()
            return
        }
        this.checkLocationPermission()
    }

    /**
     * Clears the remembered selection and sets RESULT_OK with an empty intent. finishActivity only
     * closes an activity this one started with that request code and does not finish this
     * activity, so the not-found path calls finish() as well.
     */
    private fun finishWithResult() {
        prefUtils.setLastSelectedInstallationId(this, null)
        setResult(Activity.RESULT_OK, Intent())
        finishActivity(DETAILS_REQUEST_CODE)
    }

    /**
     * runOnUiThread runs the action at once when called on the UI thread. From onCreate the
     * installation is therefore loaded and the views filled before the tutorial is built.
     */
    private fun loadInstallation(installationId: String) {
        runOnUiThread(createLoadRunnable(installationId))
    }

    /**
     * re-establish ui as it was before connecting
     *
     * @param error, nullable, if an error occurred display it with the alert dialog
     */
    private fun reestablishUIAfterConnection(error: JustinException? = null) {
        logger.debug("reestablishUIAfterConnection")
        if (error != null) {
            // Routes SDK error codes. 412 shows a protocol alert unless the activity is finishing.
            // 414, 410 and 402 go to showOpeningMessage with lockFound true. 403 goes to
            // PermissionHelper.showError. Any other code is reported as 400: for example, 500
            // becomes 400, reaches the else branch and shows the retry or no-locks text.
            if (error.errorCode == 412) {
                if (!isFinishing) {
                    AlertDialog.Builder(this@InstallationDetailsActivity)
                            .setTitle(R.string.installation_details_activity_dialog_alert_title)
                            .setMessage(R.string.installation_details_activity_lock_protocol_not_supported)
                            .setIcon(R.drawable.ic_dialog_alert_holo_light)
                            .setPositiveButton(R.string.generic_ok, null)
                            .show()
                }
            } else if (error.errorCode == 414
                    || error.errorCode == 410
                    || error.errorCode == 402) {
                this@InstallationDetailsActivity.showOpeningMessage(true, error.errorCode)
            } else if (error.errorCode == 403) {
                PermissionHelper.showError(this)
            } else {
                this@InstallationDetailsActivity.showOpeningMessage(true, 400)
            }
        }

        // Cleared before the timeout is scheduled so that onConnectionTimeout will hide the
        // dialog. If a new opening sets it true before the delay ends, that dialog stays open.
        this.isOpening = false

        // With no visible dialog the delay stays 0 and the hide runs on the next pass of the
        // message loop. With a visible dialog it is 2500 ms, so the result text stays readable.
        var delay = 0

        openingDialog?.let {
            if (it.dialog?.isShowing == true) {
                delay = 2500
            }
        }
        logger.debug("waiting delay: $delay")
        // A new Handler bound to the calling thread's Looper posts onConnectionTimeout after the
        // delay chosen above.
        Handler().postDelayed({ onConnectionTimeout() }, delay.toLong())

    }

    /**
     * Does nothing unless a dialog exists and is showing. With lockFound true, the code is an
     * error code from reestablishUIAfterConnection. With lockFound false, it is the opResult from
     * the audit trail. Each branch tracks an analytics event and shows a message with a SUCCESS,
     * ERROR or INFO style.
     */
    private fun showOpeningMessage(lockFound: Boolean, resultCode: Int) {
        this.openingDialog?.let { openingDialog ->

            if (openingDialog.dialog?.isShowing == true) {

                // 402 and 414 have their own messages. Every other code here, including 410 and
                // the 400 that stands in for unknown errors, shows the retry-dependent INFO text.
                if (lockFound) {
                    Analytics.track(Analytics.AnalyticsCategory.KEY_OPENING_BLE, Analytics.Action.OPENING_FAILURE,
                            prefUtils.getUniqueIdentifier(this@InstallationDetailsActivity))
                    when (resultCode) {
                        402 ->

                            openingDialog.showResult(getString(R.string.installation_details_activity_invalid_key), OpeningDialog.ResultType.ERROR)

                        414 ->

                            openingDialog.showResult(getString(R.string.installation_details_activity_key_not_belong_system), OpeningDialog.ResultType.ERROR)
                        else ->

                            openingDialog.showResult(if (retryEnabled)
                                getString(R.string.installation_details_activity_please_try_again)
                            else
                                getString(R.string.installation_details_activity_no_locks_found_error), OpeningDialog.ResultType.INFO)
                    }
                } else {
                    // Lock operation result codes
                    when (resultCode) {
                        // Listed opResult codes map one-to-one to a message. Any code not listed
                        // falls to OperationResultMapper in the else branch.
                        2 -> {
                            Analytics.track(Analytics.AnalyticsCategory.KEY_OPENING_BLE, Analytics.Action.ACCESS_GRANTED,
                                    prefUtils.getUniqueIdentifier(this@InstallationDetailsActivity))
                            openingDialog.showResult(getString(R.string.installation_details_activity_access_granted), OpeningDialog.ResultType.SUCCESS)
                        }
                        3 -> {
                            Analytics.track(Analytics.AnalyticsCategory.KEY_OPENING_BLE, Analytics.Action.ACCESS_REJECTED,
                                    prefUtils.getUniqueIdentifier(this@InstallationDetailsActivity))
                            openingDialog.showResult(getString(R.string.installation_details_activity_access_rejected), OpeningDialog.ResultType.ERROR)
                        }
                        7 -> {
                            Analytics.track(Analytics.AnalyticsCategory.KEY_OPENING_BLE, Analytics.Action.PIN_REQUIRED,
                                    prefUtils.getUniqueIdentifier(this@InstallationDetailsActivity))
                            openingDialog.showResult(getString(R.string.installation_details_activity_pin_required), OpeningDialog.ResultType.ERROR)
                        }
                        11 -> {
                            Analytics.track(Analytics.AnalyticsCategory.KEY_OPENING_BLE, Analytics.Action.KEY_CANCELLED,
                                    prefUtils.getUniqueIdentifier(this@InstallationDetailsActivity))
                            openingDialog.showResult(getString(R.string.installation_details_activity_key_cancelled), OpeningDialog.ResultType.ERROR)
                            // Besides the error message, the stored installation is deleted
                            // locally after this result.
                            this.installation?.let { storageManager.deleteInstallation(it.installationId) }
                        }
                        26 -> {
                            Analytics.track(Analytics.AnalyticsCategory.KEY_OPENING_BLE, Analytics.Action.WAIT_SECOND_CARD,
                                    prefUtils.getUniqueIdentifier(this@InstallationDetailsActivity))
                            openingDialog.showResult(getString(R.string.installation_details_activity_wait_second_card), OpeningDialog.ResultType.INFO)
                        }
                        27 -> {
                            Analytics.track(Analytics.AnalyticsCategory.KEY_OPENING_BLE, Analytics.Action.FINGERPRINT_REQUIRED,
                                    prefUtils.getUniqueIdentifier(this@InstallationDetailsActivity))
                            openingDialog.showResult(getString(R.string.installation_details_activity_finger_required), OpeningDialog.ResultType.ERROR)
                        }
                        10 -> {
                            Analytics.track(Analytics.AnalyticsCategory.KEY_OPENING_BLE, Analytics.Action.END_OFFICE,
                                    prefUtils.getUniqueIdentifier(this@InstallationDetailsActivity))
                            openingDialog.showResult(getString(R.string.installation_details_activity_end_office), OpeningDialog.ResultType.SUCCESS)
                        }
                        6 -> {
                            Analytics.track(Analytics.AnalyticsCategory.KEY_OPENING_BLE, Analytics.Action.DOOR_IN_OFFICE,
                                    prefUtils.getUniqueIdentifier(this@InstallationDetailsActivity))
                            openingDialog.showResult(getString(R.string.installation_details_activity_door_in_office), OpeningDialog.ResultType.SUCCESS)
                        }
                        14 -> {
                            Analytics.track(Analytics.AnalyticsCategory.KEY_OPENING_BLE, Analytics.Action.OPENING_ROLLER,
                                    prefUtils.getUniqueIdentifier(this@InstallationDetailsActivity))
                            openingDialog.showResult(getString(R.string.installation_details_activity_opening_roller), OpeningDialog.ResultType.SUCCESS)
                        }
                        18 -> {
                            Analytics.track(Analytics.AnalyticsCategory.KEY_OPENING_BLE, Analytics.Action.CLOSING_ROLLER,
                                    prefUtils.getUniqueIdentifier(this@InstallationDetailsActivity))
                            openingDialog.showResult(getString(R.string.installation_details_activity_closing_roller), OpeningDialog.ResultType.SUCCESS)
                        }
                        22 -> {
                            Analytics.track(Analytics.AnalyticsCategory.KEY_OPENING_BLE, Analytics.Action.STOP_ROLLER,
                                    prefUtils.getUniqueIdentifier(this@InstallationDetailsActivity))
                            openingDialog.showResult(getString(R.string.installation_details_activity_stop_roller), OpeningDialog.ResultType.SUCCESS)
                        }
                        else -> {
                            // OperationResultMapper sorts any unlisted opResult into one of four
                            // groups, each with its own message. A result outside these four
                            // groups would show nothing.
                            val result = OperationResultMapper.toResult(resultCode)
                            when (result) {
                                OperationResultMapper.OperationResult.ACCEPTED -> {
                                    Analytics.track(Analytics.AnalyticsCategory.KEY_OPENING_BLE, Analytics.Action.GROUP_ACCEPTED,
                                            prefUtils.getUniqueIdentifier(this@InstallationDetailsActivity))
                                    openingDialog.showResult(getString(R.string.installation_details_activity_opresult_group_accepted), OpeningDialog.ResultType.SUCCESS)
                                }
                                OperationResultMapper.OperationResult.REJECTED -> {
                                    Analytics.track(Analytics.AnalyticsCategory.KEY_OPENING_BLE, Analytics.Action.GROUP_REJECTED,
                                            prefUtils.getUniqueIdentifier(this@InstallationDetailsActivity))
                                    openingDialog.showResult(getString(R.string.installation_details_activity_opresult_group_rejected), OpeningDialog.ResultType.ERROR)
                                }
                                OperationResultMapper.OperationResult.FAILURE -> {
                                    Analytics.track(Analytics.AnalyticsCategory.KEY_OPENING_BLE, Analytics.Action.GROUP_FAILURE,
                                            prefUtils.getUniqueIdentifier(this@InstallationDetailsActivity))
                                    openingDialog.showResult(getString(R.string.installation_details_activity_opresult_group_failure), OpeningDialog.ResultType.ERROR)
                                }
                                OperationResultMapper.OperationResult.UNKNOWN_RESULT -> {
                                    Analytics.track(Analytics.AnalyticsCategory.KEY_OPENING_BLE, Analytics.Action.GROUP_UNKNOWN_RESULT,
                                            prefUtils.getUniqueIdentifier(this@InstallationDetailsActivity))
                                    openingDialog.showResult(getString(R.string.installation_details_activity_opresult_group_unknown_result), OpeningDialog.ResultType.INFO)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs after the delay posted by reestablishUIAfterConnection. It hides the dialog only when
     * no new opening has started in the meantime.
     */
    private fun onConnectionTimeout() {
        if (!isOpening) {
            hideOpeningDialog()
        }
    }

    /**
     * A fresh OpeningDialog is created for every opening and shown under the tag "fragment_alert".
     * If show throws, the error is logged, openingDialog stays assigned and the open controls are
     * not disabled.
     */
    private fun showOpeningDialog() {
        try {
            openingDialog = OpeningDialog().apply { this.setDuration(DIALOG_TIMEOUT) }
            openingDialog?.show(this.supportFragmentManager, "fragment_alert")
            this.disableOpenUi()
        } catch (e: Exception) {
            logger.error("Error showing video animation: " + e.localizedMessage)
        }

    }

    /**
     * Called from onResume before registering, and from onPause and onDestroy, so each receiver is
     * registered at most once while the activity is resumed.
     */
    private fun unregisterReceivers() {
        this.unregisterLocalReceiver(mHandleSingleInstallationChangedReceiver)
        this.unregisterLocalReceiver(mHandleSingleInstallationDeletedReceiver)
        this.unregisterLocalReceiver(mHandleNetworkAuthenticationErrorReceiver)
    }

    /**
     * The outcome comes back through onRequestPermissionsResult with PERMISSION_REQUEST_CODE,
     * which then continues to checkBluetooth.
     */
    private fun requestLocationPermissions() {
        PermissionHelper.requestPermissions(this, PermissionHelper.getLocationPermissions(), PERMISSION_REQUEST_CODE)
    }

    /**
     * An empty permission list counts as granted. When a rationale should be shown, a dialog
     * explains why and asks again only after OK. Otherwise the request is made directly.
     */
    private fun checkLocationPermission() {
        val permissions = PermissionHelper.getLocationPermissions()
        if (permissions.isEmpty() || PermissionHelper.hasPermissions(this, permissions)) {
            checkBluetooth()
        } else if (PermissionHelper.shouldShowRequestPermissionRationale(this, permissions)) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.generic_information)
                    .setMessage(R.string.installation_details_activity_permission_location_message)
                    .setPositiveButton(R.string.generic_ok) { _, _ -> this.requestLocationPermissions() }
                    .show()
        } else {
            requestLocationPermissions()
        }
    }

    /**
     * Stops with PermissionHelper.showError when BLE is not supported. Otherwise it moves on to
     * the location check, which is the last step before the opening starts.
     */
    private fun checkBluetooth() {
        if (!BluetoothHelper.isBluetoothLeSupported(this)) {
            logger.debug("Error BluetoothLe not initialized or not found")
            PermissionHelper.showError(this)
        } else {
            checkLocationEnabled()
        }
    }

    /**
     * Example: a broadcast for the shown id with status DOWNLOADED or MISSING reloads the screen.
     * A broadcast for another id with status DOWNLOADED closes the screen, but only while no
     * opening is running. Any other status is ignored.
     */
    private fun handleInstallationUpdate(intent: Intent) {
        val installationId = intent.extras?.getString("EXTRA_INSTALLATION_ID")
        val installationDownloadStatus = intent.extras?.getInt("EXTRA_INSTALLATION_DOWNLOAD_STATUS")
        if (!TextUtils.isEmpty(installationId) && this.installation?.installationId?.equals(installationId, ignoreCase = true) == true) {
            if (installationDownloadStatus != null && (installationDownloadStatus == Installation.KEY_DOWNLOAD_STATUS_DOWNLOADED || installationDownloadStatus == Installation.KEY_DOWNLOAD_STATUS_MISSING)) {
                this.installation?.installationId?.let { loadInstallation(it) }
            }
        } else if (!isOpening && installationDownloadStatus != null &&
                installationDownloadStatus == Installation.KEY_DOWNLOAD_STATUS_DOWNLOADED) {
            this.onBackPressed()
        }
    }

    /**
     * The GPS check runs only when PermissionHelper.isLocationEnabled() is true, and a thrown
     * exception counts as disabled. The settings dialog uses request code 1, and onActivityResult
     * then restarts from checkBluetooth. If location is still off, the same dialog appears again.
     */
    private fun checkLocationEnabled() {
        if (PermissionHelper.isLocationEnabled()) {
            val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            var locationEnabled = false
            try {
                locationEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            } catch (ignored: Exception) {
            }

            if (!locationEnabled) {
                AlertDialog.Builder(this)
                        .setTitle(R.string.installation_details_activity_location_required)
                        .setMessage(R.string.installation_details_activity_location_disabled_message)
                        .setPositiveButton(R.string.settings_activity_title) { _, _ ->
                            startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1)
                        }
                        .show()
                return
            }
        }
        startBleOpening()
    }

    /**
     * Blocks every entry point to a new opening while one is running: the buttons row children,
     * the open button's touch listener and the swipe refresh. enableOpenUi below reverses each of
     * these.
     */
    private fun disableOpenUi() {

        for (i in 0 until installationButtons.childCount) {
            installationButtons.getChildAt(i).isClickable = false
        }

        openButton.isClickable = false
        openButton.setOnTouchListener(null)

        swipeRefreshWidget.isEnabled = false
    }

    private fun enableOpenUi() {
        for (i in 0 until installationButtons.childCount) {
            installationButtons.getChildAt(i).isClickable = true
        }

        openButton.isClickable = true
        openButton.setOnTouchListener(openTouchListener)

        swipeRefreshWidget.isEnabled = true
    }

    /**
     * Runs from the Handler longPressDelay after ACTION_DOWN. It requires strictly more than
     * longPressDelay since the last press, so a newer ACTION_DOWN that reset lastPressTime blocks
     * it.
     */
    private fun startOfficeMode() {

        if (System.currentTimeMillis() - lastPressTime > longPressDelay) {

            logger.info("========== OFFICE OPEN ==========")
            openingModeConfig.setOpeningMode(OpeningMode.OFFICE_MODE)
            beginOpening()

            // Brings the button back from half opacity to full over 150 ms. It replaces the long
            // fade started on ACTION_DOWN.
            val reduceOpacityAnim = AlphaAnimation(0.5f, 1.0f).apply {
                duration = 150
                fillAfter = true
            }


            this.openButton.startAnimation(reduceOpacityAnim)
        }
    }


    /**
     * The notification is shown on every call, even when the guard below blocks the opening. The
     * opening runs only when none is in progress and the loaded key reports itself valid. The SDK
     * then asks for the key through KeyCallback and reports progress through JustinCallback.
     */
    private fun startBleOpening() {
        logger.debug("############################### START #################################")

        val context = applicationContext

        NotificationHelper.showNotification(context, 168417)

        if (!this.isOpening && this.installation?.key?.isValid == true) {
            this.isOpening = true
            this.showOpeningDialog()
            this.retryEnabled = false
            try {
                logger.info("BLE - startLockOpening")
                JustinSdk.getSdk(context).startLockOpening(object : KeyCallback {
                    override fun retrieveKey(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey {
                        // Hands the stored key image to the SDK. The !! throws if the installation
                        // or its image has become null since loading.
                        return DigitalKey(this@InstallationDetailsActivity.installation?.key?.image!!)
                    }
                }, object : JustinCallback {
                    override fun onSuccess(justinResult: AuditTrail) {
                        logger.info("BLE - onSuccess, opResult: " + justinResult.opResult)
                        this@InstallationDetailsActivity.showOpeningMessage(false, justinResult.opResult)
                        this@InstallationDetailsActivity.reestablishUIAfterConnection()
                        // ThreadUtils.delay is called with 300 ms for opResult 2 and 700 ms for
                        // any other result. The audit trail is then stored under the current
                        // installation id.
                        val timing = if (justinResult.opResult == 2) 300 else 700
                        ThreadUtils.delay(context, timing.toLong())
                        auditManager.storeAuditTrail(justinResult.message, installation?.installationId)
                    }

                    override fun onFailure(justinException: JustinException) {
                        // Cleared before the delay so that reestablishUIAfterConnection, and its
                        // later timeout, sees no opening in progress.
                        this@InstallationDetailsActivity.isOpening = false

                        logger.debug(String.format(Locale.getDefault(),
                                "BLE - onFailure: => %s(%d)",
                                ErrorMapper.toName(justinException.errorCode),
                                justinException.errorCode))

                        openingDialog?.let {
                            val dialog = it.dialog
                            if (dialog != null && dialog.isShowing) {
                                val waitingOpeningDelay: Long = 700
                                ThreadUtils.delay(context, waitingOpeningDelay)
                            }
                        }
                        this@InstallationDetailsActivity.reestablishUIAfterConnection(justinException)
                    }

                    override fun onConnecting() {
                        // Marks that a lock was reached. Later lock-found errors in
                        // showOpeningMessage then show "please try again" instead of "no locks
                        // found".
                        this@InstallationDetailsActivity.retryEnabled = true
                        this@InstallationDetailsActivity.openingDialog?.let {
                            val dialog = it.dialog
                            if (dialog != null && dialog.isShowing) {

                                it.setupConnectingView()
                            }
                        }
                    }

                }, this.openingModeConfig.build())
            } catch (e: Exception) {
                // If startLockOpening throws, the flag is cleared and the UI reset with no error.
                // No error message is shown, and the dialog closes at once because
                // reestablishUIAfterConnection uses a delay of 0 when the dialog is not showing.
                e.printStackTrace()
                this.isOpening = false
                this.reestablishUIAfterConnection()
            }

        }
    }

    /**
     * A swipe is a manual refresh that forces a key download and shows the swipe widget's spinner.
     */
    override fun onRefresh() {
        this@InstallationDetailsActivity.refreshInstallation(false, true, swipeRefreshWidget)
    }

    /**
     * enableOpenUi runs even when no tutorial is visible. createLoadRunnable relies on this to
     * turn the controls back on after every load.
     */
    private fun hideTutorialAndEnable() {
        showcaseView?.takeIf { it.isShowing }?.let {
            it.hide()
            prefUtils.setTutorialCompleted(this, true)
        }
        this.enableOpenUi()
    }

    /**
     * Each call starts a new AsyncTask, so overlapping refreshes are not merged.
     */
    private fun refreshInstallation(automatic: Boolean, forceDownload: Boolean, layout: SwipeRefreshLayout?) {
        InstallationRefreshTask(
                automatic,
                layout,
                this@InstallationDetailsActivity,
                applicationContext,
                forceDownload).execute()
    }

    /**
     * Every finish of this screen, including those from the refresh task, uses the slide
     * transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * A nested class, not an inner one, so it reaches the activity only through the activity it is
     * given. onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a
     * worker thread.
     */
    class InstallationRefreshTask(private val automatic: Boolean,
                                  private val layout: SwipeRefreshLayout?,
                                  private val activity: InstallationDetailsActivity,
                                  private val context: Context,
                                  private val forceDownload: Boolean) : AsyncTask<Void, Void, KeyManager.SyncResult>() {


        override fun onPreExecute() {
            super.onPreExecute()
            if (!automatic) {
                // The spinner is shown only for manual refreshes, and it is posted to the layout's
                // queue instead of set directly.
                layout?.post { setRefreshingTrue(layout) }
            }
        }

        protected override fun doInBackground(vararg aVoids: Void): SyncResult {
            try {
                if (this.automatic) {
                    Analytics.track(Analytics.AnalyticsCategory.DOWNLOAD_INSTALLATION,
                            Analytics.Action.AUTOMATIC_INSTALLATION_LIST_REFRESH, activity.prefUtils.getUniqueIdentifier(this.context))
                } else {
                    Analytics.track(Analytics.AnalyticsCategory.DOWNLOAD_INSTALLATION,
                            Analytics.Action.MANUAL_INSTALLATION_LIST_REFRESH, activity.prefUtils.getUniqueIdentifier(this.context))
                }

                // With no installation loaded, the task reports INSTALLATION_NOT_FOUND, which
                // deletes nothing but still closes the screen. Any exception during tracking or
                // download becomes REQUEST_PROBLEM.
                return activity.installation?.let {
                    activity.networkManager.downloadInstallationAndKey(it.installationId, fireAndForgetKeyFetching = false, isVisited = true, forceKeyDownload = forceDownload)
                } ?: SyncResult.INSTALLATION_NOT_FOUND
            } catch (e: Exception) {
                Analytics.track(Analytics.AnalyticsCategory.DOWNLOAD_INSTALLATION,
                        Analytics.Action.INSTALLATION_DOWNLOAD_FAILURE, activity.prefUtils.getUniqueIdentifier(this.context))
                return SyncResult.REQUEST_PROBLEM
            }

        }

        /**
         * The spinner is always cleared, even for automatic refreshes that never showed it.
         * KEY_SUCCESSFULLY_DOWNLOADED and NO_KEY_UPDATES produce no message, and any unlisted
         * result gets the generic key-download error.
         */
        override fun onPostExecute(syncResult: SyncResult) {
            var message: String? = null
            super.onPostExecute(syncResult)
            layout?.post { setRefreshingFalse(layout) }

            when (syncResult) {
                SyncResult.REQUEST_PROBLEM -> {
                    this@InstallationRefreshTask.trackAnalytics(Analytics.Action.INSTALLATION_DOWNLOAD_REQ_FAILURE)
                    message = activity.getString(R.string.generic_request_problem)
                }
                SyncResult.CONNECTION_PROBLEM -> {
                    trackAnalytics(Analytics.Action.INSTALLATION_DOWNLOAD_CONN_FAILURE)
                    message = activity.getString(R.string.generic_connection_problem)
                }
                // The installation is removed locally and the screen returns RESULT_OK and closes.
                SyncResult.INSTALLATION_NOT_FOUND -> {
                    trackAnalytics(Analytics.Action.INSTALLATION_NOT_FOUND)
                    activity.installation?.let {
                        activity.storageManager.deleteInstallation(it.installationId)
                    }
                    // finishWithResult only sets the result and clears the selection, so finish()
                    // is what actually closes this activity.
                    activity.finishWithResult()
                    activity.finish()
                }
                SyncResult.KEY_SUCCESSFULLY_DOWNLOADED, SyncResult.NO_KEY_UPDATES -> {
                }
                else -> {
                    trackAnalytics(Analytics.Action.INSTALLATION_DOWNLOAD_FAILURE)
                    message = activity.getString(R.string.generic_an_error_occurred_downloading_key)
                }
            }

            // Automatic refreshes from onRestart stay silent, so messages appear only for a swipe
            // refresh.
            if (!automatic && !message.isNullOrBlank()) {
                LoggingInitializer.showMessage(context, message, -1)
            }
        }

        private fun trackAnalytics(action: Analytics.Action) {
            Analytics.track(Analytics.AnalyticsCategory.DOWNLOAD_INSTALLATION, action, activity.prefUtils.getUniqueIdentifier(this.context))

        }

        /**
         * These helpers are static, so the posted lambdas capture only the layout and not the
         * task.
         */
        companion object {

            private fun setRefreshingTrue(layout: SwipeRefreshLayout) {
                layout.isRefreshing = true
            }

            private fun setRefreshingFalse(layout: SwipeRefreshLayout) {
                layout.isRefreshing = false
            }
        }

    }

    /**
     * BaseActivity reads this layout id.
     */
    override val layoutId: Int get() {
        return R.layout.activity_7_installation_details
    }

    /**
     * && binds tighter than ||. Bluetooth-enable results count only when RESULT_OK, but any return
     * from location settings re-runs the checks.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 0: Bluetooth enabling request, 1: location settings request
        if (requestCode == PermissionHelper.REQUEST_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK || requestCode == 1) {
            this.checkBluetooth()
        }
    }

    /**
     * super.onBackPressed runs only when the application's isVisible flag is true and no opening
     * dialog is showing. finishWithResult runs in every case.
     */
    override fun onBackPressed() {
        val baseApplication = application as SaltoBaseApplication
        if (baseApplication.isVisible) {
            if (openingDialog?.dialog?.isShowing != true) {
                super.onBackPressed()
            }
        }
        finishWithResult()
    }

    /**
     * The window feature is requested before super.onCreate. ButterKnife.bind must come before any
     * view getter, because the lateinit bindings throw until they are set. Then come three early
     * exits: a missing id, no stored credentials, or no BLE feature.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        this.supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY)
        super.onCreate(savedInstanceState)
        ButterKnife.bind(this)
        title = getString(R.string.empty_string)
        logoImageButton.setPadding(0, 0, 0, 0)
        val extras = intent.extras

        val installationId = extras?.getString("installationId")
        if (installationId == null) {
            onBackPressed()
            return
        }

        val credentials = this@InstallationDetailsActivity.storageManager.loadCredentials()
        if (credentials == null) {

            Analytics.track(Analytics.AnalyticsCategory.MANUAL_REFRESH_KEY, Analytics.Action.KEY_DOWNLOAD_FAILURE_NO_CREDS,
                    this@InstallationDetailsActivity.prefUtils.getUniqueIdentifier(this@InstallationDetailsActivity))
            this@InstallationDetailsActivity.onBackPressed()
            return
        }

        if (!this@InstallationDetailsActivity.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this@InstallationDetailsActivity, R.string.installation_details_activity_ble_not_supported, Toast.LENGTH_SHORT).show()
            // Unlike the two checks above, there is no return here, so loading and tutorial setup
            // still run for this finishing activity.
            this@InstallationDetailsActivity.finish()
        }

        // Runs at once on the UI thread, so the buttons row visibility checked for the tutorial
        // below already reflects the loaded installation.
        loadInstallation(installationId)

        //check if we are coming from a Deep Link Intent
        if (prefUtils.isOpenDeepLink(applicationContext)) {
            beginOpening()
            prefUtils.setOpenDeepLink(applicationContext, false)
        } else if (!prefUtils.isTutorialCompleted(this)) {

            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            textPaint.typeface = Typeface.createFromAsset(assets, getString(R.string.font_roboto_regular))

            val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            titlePaint.typeface = Typeface.createFromAsset(assets, getString(R.string.font_roboto_regular))

            var title = ""
            var content = ""
            var target: ViewTarget? = null

            // Shared by the showcase button and the buttons row. The first click moves the
            // highlight to the open button, the second hides the tutorial, and later clicks only
            // increase the counter.
            val onClickListener = View.OnClickListener { view ->
                when (tutorialStep) {
                    0 -> {
                        showcaseView?.setShowcase(ViewTarget(this@InstallationDetailsActivity.findViewById(R.id.buttonImage)), true)
                        showcaseView?.setContentTitle(getString(R.string.installation_details_activity_tut2_title))
                        showcaseView?.setContentText(getString(R.string.installation_details_activity_tut2_body))
                    }
                    1 -> hideTutorialAndEnable()
                    else -> {
                    }
                }
                tutorialStep++
            }

            // With the buttons row visible, the tutorial starts on it and disables the open
            // controls until the tutorial ends. hideTutorialAndEnable turns them back on.
            if (mInstallationButtons.visibility == View.VISIBLE) {
                title = getString(R.string.installation_details_activity_tut1_title)
                content = getString(R.string.installation_details_activity_tut1_body)
                target = ViewTarget(this@InstallationDetailsActivity.findViewById(R.id.installationButtons))
                disableOpenUi()
                installationButtons.setOnClickListener(onClickListener)
            } else {
                title = getString(R.string.installation_details_activity_tut2_title)
                content = getString(R.string.installation_details_activity_tut2_body)
                target = ViewTarget(this@InstallationDetailsActivity.findViewById(R.id.buttonImage))
                // Starting at step 1 here means the first tutorial click goes straight to
                // hideTutorialAndEnable.
                tutorialStep++
            }

            // Attaching the open listener during the tutorial lets a press reach beginOpening,
            // which then only dismisses the overlay.
            openButton.setOnTouchListener(openTouchListener)


            showcaseView = ShowcaseView.Builder(this)
                    .withHoloShowcase()
                    .setTarget(target)
                    .setContentTitle(title)
                    .setContentTitlePaint(titlePaint)
                    .setContentText(content)
                    .setContentTextPaint(textPaint)
                    .setStyle(R.style.JustINShowcaseThemeGray)
                    .replaceEndButton(R.layout.showcase_custom_button_darkgray)
                    .setOnClickListener(onClickListener)
                    .build().apply {
                        setButtonText(getString(R.string.generic_ok))
                    }


        }
        // HceServiceController.turnOnServiceIfConfigured runs with HCEService after every create
        // that passes the early exits.
        HceServiceController.turnOnServiceIfConfigured(this, HCEService::class.java)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceivers()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == android.R.id.home) {
            this@InstallationDetailsActivity.onBackPressed()
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        // Receivers are off while paused, so updates that arrive then are only seen through the
        // onRestart refresh.
        unregisterReceivers()
    }

    /**
     * Only the first grant result is checked. On success, the next step is posted with a 1 ms
     * delay through a new Handler. On denial, the dialog text depends on
     * PermissionHelper.isLocationEnabled and its button opens the app settings.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            when {
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED -> Handler().postDelayed({ proceedAfterPermission() }, 1)
                else -> {
                    val locationEnabled = PermissionHelper.isLocationEnabled()
                    AlertDialog.Builder(this)
                            .setTitle(R.string.installation_details_activity_permission_required)
                            .setMessage(if (locationEnabled)
                                R.string.installation_details_activity_permission_location_disabled
                            else
                                R.string.installation_details_activity_permission_bluetooth_disabled)
                            .setPositiveButton(R.string.settings_activity_title) { _, _ -> PermissionHelper.openSettings(this) }
                            .show()
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }


    private fun proceedAfterPermission() {
        this.checkBluetooth()
    }

    /**
     * A silent refresh without a forced download runs on return. No spinner is shown, although the
     * layout is passed so it still gets cleared.
     */
    override fun onRestart() {
        super.onRestart()
        refreshInstallation(true, false, swipeRefreshWidget)
    }

    override fun onResume() {
        super.onResume()
        // Unregistering first avoids registering the same receiver twice.
        unregisterReceivers()
        LocalBroadcastManager.getInstance(this).registerReceiver(mHandleSingleInstallationChangedReceiver, IntentFilter("com.oblevex.justin.managers.ACTION_SINGLE_INSTALLATION_UPDATED_SUCCESS"))
        LocalBroadcastManager.getInstance(this).registerReceiver(mHandleSingleInstallationDeletedReceiver, IntentFilter("com.oblevex.justin.managers.ACTION_SINGLE_INSTALLATION_DELETED_SUCCESS"))
        LocalBroadcastManager.getInstance(this).registerReceiver(mHandleNetworkAuthenticationErrorReceiver, IntentFilter(KeyManager.NETWORK_AUTH_ERROR_ACTION))
    }


    /**
     * If the installation is missing or has no key, the screen closes and no view is touched.
     * Otherwise the id is remembered, the installation stored in the field, first visits marked
     * and saved with notifyUpdate false, and every view filled in again.
     */
    private fun createLoadRunnable(installationId: String) = Runnable {

        val installationToLoad = storageManager.getInstallationByInstallationId(installationId)

        if (installationToLoad?.key == null) {
            this@InstallationDetailsActivity.onBackPressed()
            return@Runnable
        }

        val tf = Typeface.createFromAsset(assets, getString(R.string.font_roboto_regular))

        prefUtils.setLastSelectedInstallationId(this@InstallationDetailsActivity,
                installationId)
        this@InstallationDetailsActivity.installation = installationToLoad

        this@InstallationDetailsActivity.hideTutorialAndEnable()

        var isDisplayTextEmpty = false

        this@InstallationDetailsActivity.installation?.key?.let { key ->

            if (this@InstallationDetailsActivity.installation?.isVisited == false) {
                this@InstallationDetailsActivity.installation?.isVisited = true
                this@InstallationDetailsActivity.storageManager.storeSingleInstallation(
                        this@InstallationDetailsActivity.installation!!, checkVisited = true, notifyUpdate = false)
            }

            // Room number & Valid date
            val roomNumberLayoutParams = roomNumberLayout.layoutParams as ConstraintLayout.LayoutParams
            // The room and validity blocks share one row. Without a room the weights are 0 and 1,
            // so validity takes the full width. With a room they are 0.4 and 0.6.
            val validDateLayoutParams = roomValidDateLayout.layoutParams as ConstraintLayout.LayoutParams

            // Room number
            if (key.hotelRoom.isNullOrEmpty()) {
                roomNumberLayout.visibility = View.GONE
                roomNumberLayoutParams.horizontalWeight = 0f
                validDateLayoutParams.horizontalWeight = 1f
            } else {
                roomNumberLayoutParams.horizontalWeight = 0.4f
                validDateLayoutParams.horizontalWeight = 0.6f
                roomNumberLayout.visibility = View.VISIBLE
                roomNumberValue.typeface = tf
                roomNumberValue.text = key.hotelRoom
            }

            validDateValue.typeface = tf

            val blackWithAlpha = ContextCompat.getColor(this@InstallationDetailsActivity, R.color.installation_detail_date_text_enabled)
            val redWithAlpha = ContextCompat.getColor(this@InstallationDetailsActivity, R.color.installation_detail_date_text_disabled)
            // Valid date
            if (key.activationDate != null && !key.isActive) {
                validDateTitle.text = getString(R.string.installation_details_activity_valid_from)
                validDateTitle.setTextColor(redWithAlpha)
                val activationDate = DateFormatter.formatDate(this@InstallationDetailsActivity, key.activationDate?.let { DateConverter.convert(it) })
                val expirationDate = if (key.expirationDate != null)
                    DateFormatter.formatDate(this@InstallationDetailsActivity, key.expirationDate?.let { DateConverter.convert(it) })
                else
                    "-"

                validDateValue.text =
                        String.format("%s - %s", activationDate, expirationDate)

                validDateValue.setTextColor(blackWithAlpha)
            } else {

                if (key.expirationDate != null) {

                    val date = DateFormatter.formatDate(this@InstallationDetailsActivity, key.expirationDate?.let { DateConverter.convert(it) })
                    val time = DateFormatter.formatTime(this@InstallationDetailsActivity, key.expirationDate?.let { DateConverter.convert(it) })

                    validDateValue.text = String.format("%s, %s", date, time)
                } else {
                    validDateValue.text = "-"
                }
                if (key.isExpired) {
                    val redLabel = ContextCompat.getColor(this@InstallationDetailsActivity, R.color.installation_detail_date_text_expired)

                    validDateTitle.text = getString(R.string.installation_details_activity_valid_expired_label)
                    validDateTitle.setTextColor(redLabel)
                    validDateValue.setTextColor(redWithAlpha)
                } else {
                    validDateTitle.text = getString(R.string.installation_details_activity_valid_until_label)
                    validDateTitle.setTextColor(redWithAlpha)
                    validDateValue.setTextColor(blackWithAlpha)
                }

            }

            val displayText = key.displayText
            if (displayText.isNullOrEmpty()) {
                messageIcon.visibility = View.GONE
                isDisplayTextEmpty = true

            } else {

                messageIcon.visibility = View.VISIBLE
                messageIcon.setOnClickListener {
                    val view = View.inflate(this@InstallationDetailsActivity, R.layout.verify_confirm_dialog, null)

                    val tf2 = Typeface.createFromAsset(assets, getString(R.string.font_roboto_medium))
                    val dialogMessage = view.findViewById<TextView>(R.id.dialogMessage)
                    dialogMessage.typeface = tf2
                    // Literal backslash-n pairs in the stored text become real line breaks before
                    // Linkify adds links.
                    dialogMessage.text = displayText.replace("\\n", System.getProperty("line.separator") ?: "\\n")
                    Linkify.addLinks(dialogMessage, Linkify.ALL)
                    dialogMessage.linksClickable = true

                    val builder = androidx.appcompat.app.AlertDialog.Builder(this@InstallationDetailsActivity, R.style.SimpleDialogLight)
                    builder.setView(view)
                    builder.setPositiveButton(this@InstallationDetailsActivity.getString(R.string.generic_ok)) { dialogInterface, _ ->
                        dialogInterface.cancel()
                    }
                    builder.setCancelable(true)
                    val alertDialog = builder.create()
                    alertDialog.show()
                }

                isDisplayTextEmpty = false
            }
        }

        // imageButton
        val logo = installationToLoad.logo
        // The logo is loaded only when the link is non-empty. If the load fails, the pending
        // request is cancelled and the placeholder shown. Without a link, only the scale type is
        // changed.
        if (logo != null && logo.link?.isNotEmpty() == true) {
            Picasso.get().load(logo.link)
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.ic_placeholder)
                    .into(logoImageButton, object : Callback {

                        override fun onSuccess() {
                            //NOOP
                        }

                        override fun onError(e: Exception) {
                            Picasso.get().cancelRequest(logoImageButton)
                            logoImageButton.setImageDrawable(ContextCompat.getDrawable(this@InstallationDetailsActivity, R.drawable.ic_placeholder))
                        }
                    })
        } else {
            logoImageButton.scaleType = ImageView.ScaleType.FIT_CENTER
        }

        // Phone icon
        val isCallEmpty = if (installationToLoad.contactPhoneNumber.isNullOrEmpty()) {
            callIcon.visibility = View.GONE
            true
        } else {

            // The number is read from the installation field when clicked, not when the view is
            // filled.
            callIcon.visibility = View.VISIBLE
            callIcon.setOnClickListener {
                logger.debug("Call Button!")
                val dialIntent = Intent(Intent.ACTION_DIAL)
                dialIntent.setData(Uri.parse("tel:" + this@InstallationDetailsActivity.installation?.contactPhoneNumber))
                startActivity(dialIntent)
            }
            false
        }

        // Map icon
        val isMapEmpty = if (installationToLoad.address.isNullOrEmpty()) {
            mapIcon.visibility = View.GONE
            true
        } else {

            mapIcon.visibility = View.VISIBLE
            mapIcon.setOnClickListener {
                try {
                    logger.debug("Map Button!")
                    // The address is placed in a geo URI query. If no app can handle it,
                    // ActivityNotFoundException leads to a short message instead of a crash.
                    val geoUri = String.format(Locale.ENGLISH, "geo:0,0?q=%s", this@InstallationDetailsActivity.installation?.address)
                    val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(geoUri))
                    startActivity(mapIntent)
                } catch (ex: ActivityNotFoundException) {
                    val toast = getString(R.string.google_maps_app_not_found)
                    LoggingInitializer.showMessage(this@InstallationDetailsActivity, toast, Toast.LENGTH_SHORT)
                }
            }

            false
        }

        // This flag and the call and map flags decide whether the whole actions row is shown.
        if (isDisplayTextEmpty && isCallEmpty && isMapEmpty) {
            // No actions available: hide the buttons row and attach the name to the second separator

            separator1.visibility = View.GONE
            val separator2 = findViewById<LinearLayout>(R.id.separator2)
            val currentParams = nameView.layoutParams as ConstraintLayout.LayoutParams
            currentParams.topToBottom = separator2.id
            installationButtons.visibility = View.GONE

        } else {
            // Both are made visible again explicitly, because a reload after a hide must restore
            // them.
            installationButtons.visibility = View.VISIBLE
            separator1.visibility = View.VISIBLE
        }


        // Installation Name
        if (!installation?.name.isNullOrEmpty()) {
            // An empty name leaves any text already in the view unchanged.
            nameView.text = installation?.name
        }

        // One TypedValue is reused for every alpha lookup. Each getValue call overwrites it before
        // its float is read.
        val value = TypedValue()
        //if key download failed show messages
        if (installation?.keyDownloadStatus == Installation.KEY_DOWNLOAD_STATUS_MISSING) {

            // errorImage or open button depending of the key status
            logoImageButton.isEnabled = true
            // A missing key keeps the logo enabled and dimmed, with the cloud error icon showing,
            // so the logo becomes a button that shows the download error.
            resources.getValue(R.dimen.installation_details_cloud_error_enabled_alpha, value, true)
            cloudErrorImage.alpha = value.float

            resources.getValue(R.dimen.installation_details_logo_disabled_alpha, value, true)
            logoImageButton.alpha = value.float

            // Any non-UP event applies the pressed alphas, and UP restores them and opens the
            // error dialog. Returning false lets normal touch handling go on.
            logoImageButton.setOnTouchListener { _, event ->

                if (event.action == MotionEvent.ACTION_UP) {

                    resources.getValue(R.dimen.installation_details_logo_disabled_alpha, value, true)
                    logoImageButton.alpha = value.float


                    resources.getValue(R.dimen.installation_details_cloud_error_enabled_alpha, value, true)
                    cloudErrorImage.alpha = value.float

                    val errorView = View.inflate(this@InstallationDetailsActivity, R.layout.verify_confirm_dialog, findViewById<ViewGroup>(R.id.layout_dialog))
                    val alertTextView = errorView.findViewById<TextView>(R.id.dialogMessage)
                    alertTextView.typeface = Typeface.createFromAsset(assets, getString(R.string.font_roboto_medium))
                    val text = resources.getString(R.string.installation_details_activity_cloud_error_msg)
                    // With no error object, the code is the literal text "null". The SDK code is
                    // appended in parentheses, plus its message if present. Example: "Inst:
                    // A1\nCode: 404 (7)".
                    val httpErrorCode = if (installation?.keyDownloadError == null) "null"
                    else installation?.keyDownloadError?.httpErrorCode?.toString()

                    var message = text + String.format("\n\nInst: %s\nCode: %s ", installation?.installationId, httpErrorCode)

                    if (installation?.keyDownloadError != null &&
                            installation?.keyDownloadError?.justinErrorCode != null) {

                        var errorCodeString = "(" + installation!!.keyDownloadError!!.justinErrorCode!!.toInt().toString() + ")"

                        if (installation?.keyDownloadError?.justinErrorMessage != null) {
                            errorCodeString += "\nMessage: " + installation?.keyDownloadError?.justinErrorMessage
                        }

                        message += errorCodeString
                    }

                    alertTextView.text = message


                    val builder = androidx.appcompat.app.AlertDialog.Builder(this@InstallationDetailsActivity, R.style.SimpleDialogLight)
                    builder.setView(errorView)
                    builder.setPositiveButton(this@InstallationDetailsActivity.getString(R.string.generic_ok)) { dialogInterface, _ ->

                        dialogInterface.cancel()
                    }
                    builder.setCancelable(true)
                    val alertDialog = builder.create()
                    alertDialog?.show()
                } else {
                    resources.getValue(R.dimen.installation_details_logo_pressed_alpha, value, true)
                    logoImageButton.alpha = value.float
                    resources.getValue(R.dimen.installation_details_cloud_error_pressed_alpha, value, true)
                    cloudErrorImage.alpha = value.float
                }

                return@setOnTouchListener false
            }
        } else {

            // errorImage or open button depending of the key status
            resources.getValue(R.dimen.installation_details_cloud_error_disabled_alpha, value, true)
            // A key that is present dims the cloud icon, shows the logo at full alpha and disables
            // the logo's touch.
            cloudErrorImage.alpha = value.float

            resources.getValue(R.dimen.installation_details_logo_enabled_alpha, value, true)
            logoImageButton.alpha = value.float

            logoImageButton.isEnabled = false

        }

        // Re-attached on every load, because disableOpenUi removes it during openings.
        openButton.setOnTouchListener(openTouchListener)

        swipeRefreshWidget.isVerticalScrollBarEnabled = false
        swipeRefreshWidget.setOnRefreshListener(this@InstallationDetailsActivity)

    }


    /**
     * ACTION_DOWN records the time, starts the fade and schedules office mode. ACTION_UP within
     * 500 ms starts a standard opening and always cancels office mode. Example: holding for 300 ms
     * gives a standard opening. Holding for 1200 ms opens nothing. Holding for 2500 ms gives
     * office mode at about 2000 ms.
     */
    private var openTouchListener: View.OnTouchListener = View.OnTouchListener { _, event ->


        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastPressTime = System.currentTimeMillis()
                val reduceOpacityAnim = AlphaAnimation(1.0f, 0.5f).apply {
                    duration = longPressDelay
                    fillAfter = true
                }

                openButton.startAnimation(reduceOpacityAnim)
                // The touch is consumed only when postDelayed could queue the runnable.
                return@OnTouchListener handler.postDelayed(officeModeRunnable, longPressDelay)
            }

            MotionEvent.ACTION_UP -> {

                val openRunnable = { ->

                    val reduceOpacityAnim = AlphaAnimation(0.6f, 1.0f).apply {
                        duration = 150
                        fillAfter = true
                    }

                    this.openButton.startAnimation(reduceOpacityAnim)
                }
                val timePressed = System.currentTimeMillis() - lastPressTime

                if (timePressed < 500) {
                    logger.info("========== REGULAR OPEN ==========")
                    this@InstallationDetailsActivity.openingModeConfig.setOpeningMode(OpeningMode.STANDARD_MODE)
                    beginOpening()
                }

                openRunnable.invoke()
                handler.removeCallbacks(officeModeRunnable)
            }
        }

        // Every other event, including ACTION_UP, is consumed.
        return@OnTouchListener true
    }


    // ===========================================================
    // Getters
    // ===========================================================

    val nameView: TextView
        get() = mInstallationName

    val callIcon: ImageView
        get() = mCallIcon

    val mapIcon: ImageView
        get() = mMapIcon


    val messageIcon: ImageView
        get() = mMessageIcon

    val installationButtons: ConstraintLayout
        get() = mInstallationButtons

    val openButton: ImageView
        get() = mOpenButton

    val logoImageButton: ImageButton
        get() = mInstallationLogoImageButton

    val cloudErrorImage: ImageView
        get() = mInstallationCloudErrorImage

    val roomNumberLayout: ConstraintLayout
        get() = mRoomNumberLayout

    val roomValidDateLayout: ConstraintLayout
        get() = mRoomValidDateLayout

    val validDateTitle: TextView
        get() = mValidDateTitle

    val validDateValue: TextView
        get() = mValidDateValue

    val roomNumberValue: TextView
        get() = mRoomNumberValue

    val separator1: LinearLayout
        get() = mSeparator1

    val swipeRefreshWidget: SwipeRefreshLayout
        get() = mSwipeRefreshWidget


    /**
     * These lateinit views are filled by ButterKnife.bind in onCreate. The getters above read
     * them, so any use before binding throws.
     */
    @BindView(R.id.callIcon)
    lateinit var mCallIcon: ImageView


    @BindView(R.id.mapIcon)
    lateinit var mMapIcon: ImageView


    @BindView(R.id.messageIcon)
    lateinit var mMessageIcon: ImageView


    @BindView(R.id.installationButtons)
    lateinit var mInstallationButtons: ConstraintLayout


    @BindView(R.id.openButton)
    lateinit var mOpenButton: ImageView


    @BindView(R.id.installationLogoImageButton)
    lateinit var mInstallationLogoImageButton: ImageButton


    @BindView(R.id.cloudErrorImage)
    lateinit var mInstallationCloudErrorImage: ImageView


    @BindView(R.id.separator1)
    lateinit var mSeparator1: LinearLayout


    @BindView(R.id.roomValidDateLayout)
    lateinit var mRoomValidDateLayout: ConstraintLayout


    @BindView(R.id.roomNumberLayout)
    lateinit var mRoomNumberLayout: ConstraintLayout


    @BindView(R.id.swipeToRefreshWidget)
    lateinit var mSwipeRefreshWidget: SwipeRefreshLayout


    @BindView(R.id.validDateTitle)
    lateinit var mValidDateTitle: TextView


    @BindView(R.id.validDateValue)
    lateinit var mValidDateValue: TextView


    @BindView(R.id.roomNumberValue)
    lateinit var mRoomNumberValue: TextView


    @BindView(R.id.installationName)
    lateinit var mInstallationName: TextView

}
