package com.oblevex.justin.obscured

import android.app.Activity
import android.content.Intent
import com.oblevex.justin.ui.InstallationListActivity
import com.oblevex.justin.ui.VerifyPhoneActivity
import com.oblevex.justin.ui.tutorials.startup.InitialTutorialActivity

/**
 * Where a screen leads by the registration state in [AppPreferences]: a verified phone has a
 * session, which is the installation list; without one, registration starts again.
 */
object SessionHandler {

    private val logger: LogWriter = LogWriterFactory.getLogger(SessionHandler::class.java)

    /**
     * A screen that needs a verified phone and finds none sends the user back to registration and
     * closes.
     */
    fun verifySession(activity: Activity, prefUtils: AppPreferences, verifyingRequired: Boolean) {
        if (verifyingRequired && !prefUtils.isPhoneVerified(activity)) {
            logger.warn("No verified phone for " + activity.javaClass.simpleName + ": registering again")
            restartRegistration(activity, prefUtils)
            activity.finish()
        }
    }

    /**
     * Opens the installation list; [finishCaller] closes the screen that opened it. The list checks
     * the rest of the session itself (keystore canary, GDPR, cookies).
     */
    @Suppress("UNUSED_PARAMETER")
    fun startSession(activity: Activity, prefUtils: AppPreferences, finishCaller: Boolean) {
        activity.startActivity(Intent(activity, InstallationListActivity::class.java))
        if (finishCaller) {
            activity.finish()
        }
    }

    /**
     * Starts registration on a new task, so nothing of the old session stays behind: the tutorial
     * while it is not completed, else phone verification.
     */
    fun restartRegistration(activity: Activity, prefUtils: AppPreferences) {
        val first = if (prefUtils.isRegisterTutorialCompleted(activity)) VerifyPhoneActivity::class.java
            else InitialTutorialActivity::class.java
        activity.startActivity(Intent(activity, first)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
