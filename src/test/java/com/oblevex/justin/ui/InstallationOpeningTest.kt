/*
 * Tests the details screen's open button with Bluetooth LE granted and enabled, JustinBleService
 * bound for real, and a BleLock built from the key image stored for one installation. Each test
 * builds the lock, starts InstallationDetailsActivity with an installationId extra, presses the
 * button with raw touch events whose length picks the command, then polls the OpeningDialog until
 * its result layout shows and compares its text with a string resource. Storage is then checked
 * for the audit, the removed installation or the kept keys.
 */
package com.oblevex.justin.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.oblevex.justin.R
import com.oblevex.justin.ui.views.OpeningDialog
import com.oblevex.standin.BleLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The open button of the details screen against the stand-in lock, which is given
 * the key that the cloud stand-in issued for the installation (its lpr and mac tags).
 */
@RunWith(RobolectricTestRunner::class)
class InstallationOpeningTest : InstallationScreenTest() {

    /**
     * Replaced by lockKnowing; tests set inRange and result on it and read officeMode.
     */
    private lateinit var lock: BleLock

    @Before
    fun bluetooth() {
        // Binding runs JustinBleService itself, as Android would.
        System.setProperty("robolectric.bindRealServices", "true")
        // Without these permissions, the feature and an enabled adapter, the screen has no
        // Bluetooth to use.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Stores keys so that lockKnowing finds each installation's key image.
        registerWithKeys()
        prefs.setTutorialCompleted(app, true)
    }

    /** A lock in range that knows the key the service issued for [installationId]. */
    private fun lockKnowing(installationId: String) {
        // Throws if the installation, its key or the key's image is missing.
        lock = BleLock(storage.getInstallationByInstallationId(installationId)!!.key!!.image!!).apply { inRange = true }
    }

    /**
     * The extra is added to the given intent, so a caller's intent keeps its other extras; settle
     * runs the screen's queued work.
     */
    private fun open(installationId: String, intent: Intent = Intent(app, InstallationDetailsActivity::class.java)) =
        start(InstallationDetailsActivity::class.java, intent.putExtra("installationId", installationId)).also { settle() }

    /**
     * Moves the looper's clock forward and runs the tasks that fall due.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Presses the open button for [millis] ms. */
    private fun press(details: InstallationDetailsActivity, millis: Long = 0) {
        val time = SystemClock.uptimeMillis()
        details.openButton.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        Thread.sleep(millis) // the screen measures the press on the wall clock
        // Advances the looper by the same time, so delayed tasks that fire during a held press run
        // before the release.
        idle(millis)
        details.openButton.dispatchTouchEvent(MotionEvent.obtain(time, time + millis, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    /** The message the opening dialog ends with (kept by the dialog once it has gone). */
    private fun result(details: InstallationDetailsActivity): String {
        // The dialog is added by a fragment transaction, which has to run before the tag lookup
        // finds it.
        details.supportFragmentManager.executePendingTransactions()
        val dialog = details.supportFragmentManager.findFragmentByTag("fragment_alert") as OpeningDialog
        var waited = 0L
        // Polls in 100 ms steps of looper time and fails after 15 000 ms, at most 150 steps.
        while (dialog.connectionResultLayout.visibility != View.VISIBLE) {
            assertTrue("no result", waited < 15_000)
            idle(100)
            waited += 100
        }
        return dialog.mConnectionResultDialogText.text.toString()
    }

    @Test
    fun aShortPressOpensTheLockThatKnowsTheKeyAndStoresTheAudit() {
        lockKnowing("hotel-mirador")
        val details = open("hotel-mirador")
        press(details)
        assertEquals(app.getString(R.string.installation_details_activity_access_granted), result(details))
        // A granted opening stores exactly one audit, with data, under the installation's id.
        val audit = storage.getAudits()!!.single()
        assertEquals("hotel-mirador", audit.installationId)
        assertTrue(audit.data!!.isNotEmpty())
        assertFalse("the opening keeps the lock to itself", lock.officeMode)

        // The dialog goes after its time, and the next result is the lock's: key cancelled.
        idle(3000)
        // After 3000 ms the dialog has removed itself.
        assertNull(details.supportFragmentManager.findFragmentByTag("fragment_alert"))
        lock.result = 11
        press(details)
        assertEquals(app.getString(R.string.installation_details_activity_key_cancelled), result(details))
        idle(3000)
        // After the cancelled answer the installation is deleted from storage and the screen
        // finishes.
        assertNull(storage.getInstallationByInstallationId("hotel-mirador"))
        assertTrue(details.isFinishing)
    }

    @Test
    fun aLockThatDoesNotKnowTheKeyRejectsItAndNoLockInRangeIsSaid() {
        // The lock knows oficinas-norte's key while hotel-mirador's is sent, so the lock rejects
        // it.
        lockKnowing("oficinas-norte")
        val details = open("hotel-mirador")
        press(details)
        assertEquals(app.getString(R.string.installation_details_activity_access_rejected), result(details))

        idle(3000)
        lock.inRange = false
        press(details)
        assertEquals(app.getString(R.string.installation_details_activity_no_locks_found_error), result(details))
        // Neither answer removes a key.
        assertEquals("the key stays", listOf("hotel-mirador", "oficinas-norte"), storage.getInstallationsAndKeys()!!.map { it.installationId }.sorted())
    }

    @Test
    fun aPressHeldOverTwoSecondsSendsOfficeMode() {
        lockKnowing("oficinas-norte")
        val details = open("oficinas-norte")
        // 2100 ms is just over two seconds; press also sleeps that long on the wall clock, so the
        // test takes over two seconds.
        press(details, 2100)
        assertEquals(app.getString(R.string.installation_details_activity_door_in_office), result(details))
        assertTrue(lock.officeMode)
    }

    @Test
    fun aDeepLinkedInstallationOpensFromTheListAndStartsAnOpening() {
        lockKnowing("hotel-mirador")
        // What the splash screen keeps from <justin_scheme>://<justin_host_unlock>?installationId=hotel-mirador
        prefs.setLastSelectedInstallationId(app, "hotel-mirador")
        // With both preferences set, the list starts the details screen for a result as soon as it
        // starts.
        prefs.setOpenDeepLink(app, true)
        val list = start(InstallationListActivity::class.java)
        val next = shadowOf(list).nextStartedActivityForResult.intent
        assertEquals(InstallationDetailsActivity::class.java.name, next.component!!.className)

        // Reuses the list's intent, and the opening starts without a press.
        val details = open(next.getStringExtra("installationId")!!, next)
        assertEquals(app.getString(R.string.installation_details_activity_access_granted), result(details))
        // The flag is cleared, so a later start of the list doesn't open the installation again.
        assertFalse(prefs.isOpenDeepLink(app))
    }
}
