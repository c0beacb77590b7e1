/*
 * Robolectric tests for the signed-in list screen and the settings, about and legal screens it
 * leads to. Each test drives the UI through clicks, menu actions or touches, then checks the next
 * started intent with started or expectView and the stored preferences. The preferences, app and
 * environment come from ScreenTest and are shared by every step of a test. signedInList starts the
 * local cloud and signs in before it launches the list, so the list's first requests already carry
 * a credential.
 */
package com.oblevex.justin.ui

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.preference.PreferenceFragment
import android.preference.SwitchPreference
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.oblevex.justin.R
import com.oblevex.justin.obscured.Analytics
import com.oblevex.justin.obscured.HceManager
import com.oblevex.justin.obscured.LoggingInitializer
import com.oblevex.justin.ui.tutorials.startup.InitialTutorialActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The list's session and menu: an authentication error logs out back to registration; the
 * menu opens settings, about and help and sends the log; the settings switch, the
 * about screen and the legal screen.
 */
@RunWith(RobolectricTestRunner::class)
class SessionAndMenuTest : ScreenTest() {

    /** The list of a registered phone whose terms are accepted; [unauthorized]: its credential revoked. */
    private fun signedInList(unauthorized: Boolean = false): InstallationListActivity {
        val cloud = startCloud()
        signIn(cloud)
        // Set only after signIn, so the sign-in completes as usual and only the list's later
        // credentialed calls are refused with 401.
        cloud.unauthorized = unauthorized
        prefs.setGdprAccepted(app)
        prefs.setCookiesPolicyAccepted(app)
        return launch(Intent(app, InstallationListActivity::class.java))
    }

    /**
     * Takes the next started intent, failing if there is none. It then checks that the intent
     * views exactly the given address, comparing both sides as parsed Uri values.
     */
    private fun expectView(url: String) = started()!!.let {
        assertEquals(Intent.ACTION_VIEW, it.action)
        assertEquals(Uri.parse(url), it.data)
    }

    @Test
    fun anAuthenticationErrorLogsOutBackToRegistration() {
        val list = signedInList(unauthorized = true)
        // The start's refresh is answered 401, which the service client broadcasts.
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.generic_dialog_authentication_register), shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the logout work started by the button finish before the stored session is checked.
        runBackground()

        assertTrue(list.isFinishing)
        assertFalse(prefs.isPhoneVerified(app))
        assertNull(prefs.getUniqueIdentifier(app))
        assertNull(env.storageManager().loadCredentials())
        val registration = expectStarted(InitialTutorialActivity::class.java)
        // Masking with the flag checks that the clear-task bit is set whatever other flags the
        // intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, registration.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test
    fun aScreenNeedingTheSessionSendsAnUnverifiedPhoneBackToRegistration() {
        // The tutorial is done but the phone is never verified, so the details screen has no
        // session. It finishes at setup and starts phone verification.
        prefs.setRegisterTutorialCompleted(app, true)
        val details = Robolectric.buildActivity(InstallationDetailsActivity::class.java,
            Intent(app, InstallationDetailsActivity::class.java).putExtra("installationId", "hotel-mirador")).setup().get()
        assertTrue(details.isFinishing)
        expectStarted(VerifyPhoneActivity::class.java)
    }

    @Test
    fun theListMenuOpensSettingsAboutHelpAndSendsTheLog() {
        val menu = signedInList().findViewById<Toolbar>(R.id.toolbar).menu
        // Reads and drops any intent started while the list came up. Each check below then sees
        // only the intent that its own menu action started.
        started()
        menu.performIdentifierAction(R.id.menu_option_setttings, 0)
        expectStarted(SettingsActivity::class.java)
        menu.performIdentifierAction(R.id.menu_option_about, 0)
        expectStarted(AboutActivity::class.java)
        menu.performIdentifierAction(R.id.menu_option_help, 0)
        expectView(app.getString(R.string.help_link))

        menu.performIdentifierAction(R.id.menu_option_send_log, 0)
        // Sending the log goes through a chooser, whose EXTRA_INTENT is the ACTION_SEND carrying
        // the log as a content stream.
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val log = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.oblevex.justin.logs/logs/app.log", log.toString())
        // Confirms the shared file is not empty, so the stream has something to send.
        assertTrue("the app logs to it", LoggingInitializer.logFile(app).length() > 0)
    }

    @Test
    fun theSettingsSwitchSetsWhetherHceNeedsTheDeviceUnlocked() {
        val plain = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The activity built here has no HCE feature, so it builds its settings without the
        // switch.
        assertNull("no switch without HCE", preferences(plain).findPreference("pref_hce_unlock_required"))

        // The preferences are built at setup, so a new activity is needed after the feature is
        // declared.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = preferences(settings)
        val switch = fragment.findPreference("pref_hce_unlock_required") as SwitchPreference
        val rows = fragment.view!!.findViewById<ListView>(android.R.id.list)
        assertTrue(switch.isChecked)
        assertTrue(prefs.isHceUnlockRequired(app))
        for (required in listOf(false, true)) {
            // Clicks the list row at the switch's order, which counts on that order equaling its
            // row position. Starting from checked, the loop turns the setting off and then on.
            // Each pass checks the switch, the stored preference and HceManager's flag.
            rows.performItemClick(null, switch.order, 0)
            assertEquals(required, switch.isChecked)
            assertEquals(required, prefs.isHceUnlockRequired(app))
            assertEquals(required, HceManager.unlockRequired)
        }
    }

    /**
     * The settings live in a framework PreferenceFragment placed in the activity's content view,
     * so the framework fragment manager finds it.
     */
    private fun preferences(settings: SettingsActivity) =
        settings.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment

    @Test
    fun theAboutScreenShowsTheVersionAndItsLinkOpensTheLegalScreen() {
        val about = launch<AboutActivity>(Intent(app, AboutActivity::class.java))
        assertEquals(app.getString(R.string.app_name), about.findViewById<TextView>(R.id.aboutName).text.toString())
        // Expects the version label followed by name and code in the form "1.0 (1)".
        assertEquals(app.getString(R.string.settings_activity_version) + ": 1.0 (1)",
            about.findViewById<TextView>(R.id.aboutVersion).text.toString())

        val link = about.findViewById<TextView>(R.id.legal_link_text)
        // x is the middle of the first line's width and y half the first line's bottom, both
        // shifted by the padding, so the touch lands on the link text.
        val x = link.totalPaddingLeft + link.layout.getLineWidth(0) / 2
        val y = link.totalPaddingTop + link.layout.getLineBottom(0) / 2f
        // A tap on a link span takes a down followed by an up at the same point. Both are
        // dispatched at the same coordinates.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            link.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
        }
        expectStarted(LegalActivity::class.java)
    }

    @Test
    fun theLegalRowsOpenTheirAddressesAndTheAnalyticsSwitchSetsTheOptIn() {
        // Opt-in is stored first, so the switch must show it as checked when the screen opens.
        prefs.setAnalyticsEnabled(app, true)
        val legal = launch<LegalActivity>(Intent(app, LegalActivity::class.java))
        // Each policy row is paired with the address resource it should open.
        mapOf(R.id.policy_row1 to R.string.legal_link_eula, R.id.policy_row2 to R.string.legal_link_privacy_policy,
            R.id.policy_row3 to R.string.legal_link_cookies_policy).forEach { (row, url) ->
            legal.findViewById<View>(row).performClick()
            expectView(app.getString(url))
        }

        val switch = legal.findViewById<Switch>(R.id.analytics_row1_switch)
        assertTrue("stored opt-in shown", switch.isChecked)
        for (enabled in listOf(false, true)) {
            // The row is clicked, not the switch. Starting from enabled, the loop disables and
            // then re-enables analytics, each time checking the switch, the stored preference and
            // Analytics' flag.
            legal.findViewById<View>(R.id.analytics_row1).performClick()
            assertEquals(enabled, switch.isChecked)
            assertEquals(enabled, prefs.isAnalyticsEnabled(app))
            assertEquals(enabled, Analytics.isEnabled)
        }
    }
}
