/*
 * Opens InstallationDetailsActivity through Robolectric for installations registered from the test
 * cloud, often after changing the cloud data first. It then checks views, started intents,
 * dialogs, toasts and what storage keeps. settle and waitFor, from InstallationScreenTest, let the
 * screen's background refreshes finish before asserting. Marking the tutorial completed keeps the
 * first-use overlay away, except in the last test, which checks that overlay itself.
 */
package com.oblevex.justin.ui

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.amlcurran.showcaseview.ShowcaseView
import com.oblevex.justin.R
import com.oblevex.justin.obscured.DateConverter
import com.oblevex.justin.obscured.DateFormatter
import com.oblevex.justin.ui.tutorials.startup.InitialTutorialActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Date

/** The installation details against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class InstallationDetailsTest : InstallationScreenTest() {

    /**
     * Before every test, the package manager reports Bluetooth LE as available.
     */
    @Before
    fun bluetoothLe() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    }

    /**
     * Starts the activity with the installationId extra and drives it through setup, then settles.
     * It returns the controller so a test can pause the screen later.
     */
    private fun details(installationId: String) = Robolectric.buildActivity(InstallationDetailsActivity::class.java,
        Intent(app, InstallationDetailsActivity::class.java).putExtra("installationId", installationId)).setup().also { settle() }

    private fun open(installationId: String): InstallationDetailsActivity = details(installationId).get()

    /**
     * Formats a date the way the screen shows it: DateConverter first, then DateFormatter. A null
     * date fails here.
     */
    private fun date(date: Date?) = DateFormatter.formatDate(app, DateConverter.convert(date!!))
    private fun color(id: Int) = ContextCompat.getColor(app, id)
    /**
     * ShowcaseView overlays are added as direct children of the content view, so they are found by
     * scanning its children.
     */
    private fun overlays(details: InstallationDetailsActivity) = details.findViewById<ViewGroup>(android.R.id.content).run {
        (0 until childCount).map { getChildAt(it) }.filterIsInstance<ShowcaseView>()
    }
    /**
     * The text of the dialogMessage view in the most recently shown dialog.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogMessage).text.toString()

    @Test
    fun theDetailsShowWhatTheInstallationHasAndHideWhatAnotherLacks() {
        // These cloud changes come before registerWithKeys, so the stored norte installation has
        // no phone or address. Its key has no room or display text and an activation date still to
        // come.
        cloud.changeInstallation("oficinas-norte") { it.remove("contactPhoneNumber"); it.remove("address") }
        cloud.changeKey("key-norte-staff") {
            it.remove("hotelRoom"); it.remove("displayText"); it.addProperty("activationDate", "2029-02-01T07:00:00Z")
        }
        registerWithKeys()
        prefs.setTutorialCompleted(app, true)

        val mirador = open("hotel-mirador")
        val key = storage.getInstallationByInstallationId("hotel-mirador")!!.key!!
        assertEquals("Hotel Mirador", mirador.nameView.text.toString())
        assertEquals("204", mirador.roomNumberValue.text.toString())
        assertEquals(app.getString(R.string.installation_details_activity_valid_until_label), mirador.validDateTitle.text.toString())
        // A valid key shows its expiration as the formatted date, a comma and a space, then the
        // formatted time.
        assertEquals(date(key.expirationDate) + ", " + DateFormatter.formatTime(app, DateConverter.convert(key.expirationDate!!)),
            mirador.validDateValue.text.toString())
        assertEquals(color(R.color.installation_detail_date_text_enabled), mirador.validDateValue.currentTextColor)

        mirador.callIcon.performClick()
        shadowOf(mirador).nextStartedActivity.run {
            assertEquals(Intent.ACTION_DIAL, action)
            assertEquals("tel:+34910000001", data.toString())
        }
        mirador.mapIcon.performClick()
        shadowOf(mirador).nextStartedActivity.run {
            assertEquals(Intent.ACTION_VIEW, action)
            assertEquals("geo:0,0?q=Calle Mayor 12, 28013 Madrid", data.toString())
        }
        mirador.messageIcon.performClick()
        assertEquals("Breakfast is served from 7:00 to 10:30 in the garden room.", dialogText())

        // Not valid yet: from when to when, the title in the disabled colour; no room, no actions.
        val norte = open("oficinas-norte")
        val later = storage.getInstallationByInstallationId("oficinas-norte")!!.key!!
        assertEquals(app.getString(R.string.installation_details_activity_valid_from), norte.validDateTitle.text.toString())
        assertEquals(date(later.activationDate) + " - " + date(later.expirationDate), norte.validDateValue.text.toString())
        assertEquals(color(R.color.installation_detail_date_text_disabled), norte.validDateTitle.currentTextColor)
        listOf(norte.roomNumberLayout, norte.callIcon, norte.mapIcon, norte.messageIcon, norte.installationButtons)
            .forEach { assertEquals(View.GONE, it.visibility) }
    }

    @Test
    fun aFailedKeyDownloadKeepsTheKeyAndShowsItsErrorDetails() {
        registerWithKeys()
        prefs.setTutorialCompleted(app, true)
        val details = open("hotel-mirador")
        // The logo button is disabled while there is no download error to show.
        assertFalse(details.logoImageButton.isEnabled)

        // With the key's tags removed, the refresh fails with the generic connection toast. The
        // logo button then becomes enabled and the error image fully opaque.
        cloud.changeKey("key-mirador-204") { it.remove("tags") }
        details.onRefresh()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.generic_connection_problem) }
        assertTrue(details.logoImageButton.isEnabled)
        assertEquals(1f, details.cloudErrorImage.alpha)
        val time = SystemClock.uptimeMillis()
        // A raw ACTION_UP touch is sent to the logo button. The dialog then shows the error
        // message followed by the installation id and the response code 500.
        details.logoImageButton.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertEquals(app.getString(R.string.installation_details_activity_cloud_error_msg) + "\n\nInst: hotel-mirador\nCode: 500 ", dialogText())
        assertTrue("the stored key stays", storage.getInstallationByInstallationId("hotel-mirador")!!.key!!.isValid)
    }

    @Test
    fun anInstallationTheServiceNoLongerHasIsRemovedAndTheScreenCloses() {
        registerWithKeys()
        prefs.setTutorialCompleted(app, true)
        val details = open("oficinas-norte")
        // Passing null removes the installation from the cloud, so the next refresh drops it from
        // storage and the screen finishes.
        cloud.changeInstallation("oficinas-norte", null)
        details.onRefresh()
        waitFor { details.isFinishing }
        assertNull(storage.getInstallationByInstallationId("oficinas-norte"))
        assertEquals(listOf("hotel-mirador"), storage.getInstallationsAndKeys()!!.map { it.installationId })

        // The same when the refresh ends while another screen covers this one.
        val covered = details("hotel-mirador")
        cloud.changeInstallation("hotel-mirador", null)
        covered.get().onRefresh()
        // The screen is paused after the refresh starts, so the result arrives while it is
        // covered; it must still delete the installation and finish.
        covered.pause()
        waitFor { covered.get().isFinishing }
        assertNull(storage.getInstallationByInstallationId("hotel-mirador"))
    }

    @Test
    fun aCredentialTheServiceRefusesLogsOut() {
        registerWithKeys()
        prefs.setTutorialCompleted(app, true)
        val details = open("hotel-mirador")
        cloud.unauthorized = true
        details.onRefresh()
        // A refused credential shows an alert. Pressing its positive button and settling logs out:
        // credentials and phone verification are cleared, and the initial tutorial starts.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(details.isFinishing)
        assertNull(storage.loadCredentials())
        assertFalse(prefs.isPhoneVerified(app))
        assertEquals(InitialTutorialActivity::class.java.name, shadowOf(details).nextStartedActivity.component!!.className)
    }

    @Test
    fun theFirstUseOverlayShowsOnce() {
        registerWithKeys()
        // The tutorial is not marked completed here, so opening the screen shows exactly one
        // overlay.
        val first = open("hotel-mirador")
        val overlay = overlays(first).single()
        assertTrue(overlay.isShowing)
        // The overlay's only Button acts as its OK. The first click moves to the next target; the
        // second click, plus a second of main-looper time, hides the overlay and marks the
        // tutorial completed.
        val ok = (0 until overlay.childCount).map { overlay.getChildAt(it) }.filterIsInstance<Button>().single()
        ok.performClick()
        assertTrue("moved on to the open button", overlay.isShowing)
        ok.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(overlay.isShowing)
        assertTrue(prefs.isTutorialCompleted(app))

        // With the tutorial completed, opening the screen again adds no overlay.
        assertTrue(overlays(open("hotel-mirador")).isEmpty())
    }
}
