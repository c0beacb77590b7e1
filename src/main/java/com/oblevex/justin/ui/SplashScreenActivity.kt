/*
 * Shows the splash screen while a root check and a device-info update run in the background, then
 * routes the user onward. When the root task finishes, a rooted device whose warning was never
 * accepted gets a blocking dialog. Otherwise the rooting state is stored and navigation is
 * scheduled. The stopwatch started in onStart keeps the splash up for at least 1500 ms before
 * navigateOnStartup picks the next screen from stored preferences.
 */
package com.oblevex.justin.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.annotation.LayoutRes
import com.google.common.base.Stopwatch
import com.oblevex.justin.R
import com.oblevex.justin.models.device.Device
import android.app.AlertDialog
import com.oblevex.justin.obscured.DeviceInfoUpdateTask
import com.oblevex.justin.obscured.RootChecker
import com.oblevex.justin.obscured.RootDetectionTask
import com.oblevex.justin.obscured.SessionHandler
import com.oblevex.justin.ui.tutorials.startup.InitialTutorialActivity
import java.util.concurrent.TimeUnit

class SplashScreenActivity : BaseActivity(false, false) {

    /**
     * Started in onStart and stopped in navigateOnStartup; postNavigation reads it to pad out the
     * splash time.
     */
    private var stopwatch: Stopwatch? = null
    private val splashDurationMillis = 1500
    private val installationIdParam = "installationId"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        object : RootDetectionTask(this, storageManager, prefUtils) {
            override fun onPostExecute(aVoid: Void?) {

                super.onPostExecute(aVoid)

                val alertAccepted = prefUtils.isRootingAlertAccepted(this@SplashScreenActivity)

                // A stored acceptance skips the dialog on later launches even if the device is
                // still rooted.
                if (!alertAccepted && RootChecker.isRooted) {

                    // Not cancelable, so the user must pick a button. Accepting stores
                    // ROOTED_AND_ACCEPTED and continues; exiting stores ROOTED_AND_DECLINED and
                    // finishes without navigating.
                    AlertDialog.Builder(this@SplashScreenActivity)
                        .setTitle(R.string.splash_activity_dialog_title_device_rooted)
                        .setMessage(R.string.splash_activity_dialog_message_device_rooted)
                        .setIcon(R.drawable.ic_dialog_alert_holo_light)
                        .setCancelable(false)
                        .setPositiveButton(R.string.splash_activity_button_yes) { _, _ ->
                            prefUtils.setRootingAlertAccepted(this@SplashScreenActivity, true)
                            prefUtils.setRootingState(this@SplashScreenActivity, Device.OperatingSystemRootingState.ROOTED_AND_ACCEPTED)
                            scheduleNavigation(this@SplashScreenActivity)
                        }
                        .setNegativeButton(R.string.generic_exit) { _, _ ->
                            prefUtils.setRootingAlertAccepted(this@SplashScreenActivity, false)
                            prefUtils.setRootingState(this@SplashScreenActivity, Device.OperatingSystemRootingState.ROOTED_AND_DECLINED)
                            finish()
                        }
                        .create()
                        .show()
                } else {
                    // Without the dialog, a previously accepted warning keeps ROOTED_AND_ACCEPTED;
                    // any other case, including an unrooted device, is stored as NO_ROOTED.
                    prefUtils.setRootingState(this@SplashScreenActivity,
                        if (alertAccepted) Device.OperatingSystemRootingState.ROOTED_AND_ACCEPTED
                        else Device.OperatingSystemRootingState.NO_ROOTED)
                    scheduleNavigation(this@SplashScreenActivity)
                }
            }
        }.execute()

        DeviceInfoUpdateTask(this, networkManager, storageManager, prefUtils).execute()
    }

    override fun onStart() {
        super.onStart()
        stopwatch = Stopwatch.createStarted()
    }

    override val layoutId: Int
       @LayoutRes get() = R.layout.activity_0_splash_screen

    /**
     * Handles only links whose scheme and host match the app's unlock link strings. The previous
     * installation id is cleared first, so a link without the installationId parameter leaves none
     * selected.
     */
    private fun handleDeepLink() {
        intent?.data?.let { uri ->
            if (uri.scheme == getString(R.string.justin_scheme) && uri.host == getString(R.string.justin_host_unlock)) {
                // reset old preference value
                prefUtils.setLastSelectedInstallationId(this, null)

                val installationId = uri.getQueryParameter(installationIdParam)

                if (installationId != null) {
                    prefUtils.setLastSelectedInstallationId(this, installationId)
                    prefUtils.setOpenDeepLink(this, true)
                }
            }
        }
    }

    private fun navigateOnStartup(activity: SplashScreenActivity) {
        stopwatch!!.stop()

        // A pending keystore reset takes priority over every other route and starts the pre-reset
        // notice.
        if (prefUtils.isKeystoreReset(activity)) {
            startActivity(Intent(activity, PreResetNoticeActivity::class.java))
            finish()
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        } else {
            prefUtils.setFirstRun(this, false)

            // Phone verified: apply any deep link and start the session. Tutorial done but phone
            // unverified: go to VerifyPhoneActivity. Neither: start the initial tutorial.
            if (prefUtils.isPhoneVerified(this) || prefUtils.isRegisterTutorialCompleted(this)) {
                if (!prefUtils.isPhoneVerified(this)) {
                    startActivity(Intent(this, VerifyPhoneActivity::class.java))
                    finish()
                } else {
                    handleDeepLink()
                    SessionHandler.startSession(this, prefUtils, true)
                }
            } else {
                startActivity(Intent(this, InitialTutorialActivity::class.java))
                finish()
            }
        }
    }

    private fun postNavigation() {
        val handler = Handler()
        val elapsed = stopwatch!!.elapsed(TimeUnit.MILLISECONDS)
        // Example: a callback at 400 ms elapsed waits 1100 ms more, while one at 2000 ms, or one
        // with a stopped stopwatch, navigates at once.
        val remaining = if (stopwatch != null && stopwatch!!.isRunning && elapsed < splashDurationMillis) (splashDurationMillis - elapsed) else 0L
        handler.postDelayed({ navigateOnStartup(this@SplashScreenActivity) }, remaining)
    }

    private fun scheduleNavigation(activity: SplashScreenActivity) {
        activity.postNavigation()
    }
}
