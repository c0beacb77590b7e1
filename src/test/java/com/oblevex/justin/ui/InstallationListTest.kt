/*
 * Drives InstallationListActivity under Robolectric against the CloudService that the base class
 * starts, with each test registering a phone, starting the list and then waiting on the main
 * looper and queued background work until the RecyclerView shows what the service or storage
 * holds. shown() reads each row as a "name | status" string, tap() sends raw touch events to the
 * RecyclerView, and pull() calls the activity's refresh listener directly. Tests change the
 * service's installations between pulls, so each waitFor has to finish before the next change is
 * made.
 */
package com.oblevex.justin.ui

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.oblevex.justin.R
import com.oblevex.justin.models.installations.Installation
import com.oblevex.justin.obscured.InstallationListAdapter
import com.oblevex.justin.obscured.DateConverter
import com.oblevex.justin.obscured.DateFormatter
import com.oblevex.justin.ui.tutorials.legal.GdprUpdateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The installation list against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class InstallationListTest : InstallationScreenTest() {

    /**
     * Each start() reassigns this, and rows and empty are getters that look views up again, so
     * after the restart further down they read the new activity.
     */
    private lateinit var list: InstallationListActivity
    private val rows get() = list.findViewById<RecyclerView>(R.id.multikeyList)
    private val empty get() = list.findViewById<View>(R.id.emptyListView).visibility

    /** Each row's name and key status, in the list's order. */
    private fun shown(): List<String> = (0 until rows.childCount).map { rows.getChildAt(it) }.map {
        // Only children the RecyclerView has laid out are read, not the adapter's whole count; a
        // row whose status is still blank reads as "Name | ".
        it.findViewById<TextView>(R.id.installationName).text.toString() + " | " +
            it.findViewById<TextView>(R.id.installationStatusText).text
    }

    /** A finger down and up on [row], as the list's RecyclerView receives it. */
    private fun tap(row: View) {
        // Both events share one down time and are aimed at the row's centre in the RecyclerView's
        // coordinates, since left and top are relative to the parent: a row with top 100 and
        // height 60 is hit at y 130.
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            rows.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, it, row.left + row.width / 2f, row.top + row.height / 2f, 0))
        }
    }

    /**
     * A pull: SwipeRefreshLayout calls its listener, the list, when the spinner's animation ends,
     * which Robolectric's view animations never report.
     */
    private fun pull() = list.onRefresh()

    /**
     * Builds the status text of a row whose key is stored, the activation and expiration dates
     * joined by " - ", and throws if the installation, key or either date is missing.
     */
    private fun validity(installationId: String): String = storage.getInstallationByInstallationId(installationId)!!.key!!.run {
        DateFormatter.formatDate(app, DateConverter.convert(activationDate!!)) + " - " +
            DateFormatter.formatDate(app, DateConverter.convert(expirationDate!!))
    }

    @Test
    fun afterRegistrationTheListShowsTheInstallationsWithTheirKeysAndOpensOne() {
        register()
        prefs.setTutorialCompleted(app, true) // the opening then animates from the row
        list = start(InstallationListActivity::class.java)
        val gettingKey = list.getString(R.string.installation_list_activity_getting_key)
        // Both keys are in once neither row shows a blank status or the "getting key" text.
        waitFor { shown().size == 2 && shown().none { it.endsWith("| ") || it.endsWith(gettingKey) } }
        // Sorted so that the check doesn't depend on the list's order.
        assertEquals(
            listOf("Hotel Mirador | " + validity("hotel-mirador"), "Oficinas Norte | " + validity("oficinas-norte")),
            shown().sorted())
        assertEquals(View.INVISIBLE, empty)

        // The intent's installationId has to name the installation whose name row 1 shows, so a
        // tap opens the installation at that position.
        tap(rows.getChildAt(1))
        // Rows open the details screen for a result, so a plain nextStartedActivity would not find
        // it.
        val opened = shadowOf(list).nextStartedActivityForResult.intent
        assertEquals(InstallationDetailsActivity::class.java.name, opened.component!!.className)
        assertEquals(storage.getInstallationByInstallationId(opened.getStringExtra("installationId")!!)!!.name,
            shown()[1].substringBefore(" |"))
    }

    @Test
    fun aPullPicksUpChangedAndRemovedInstallationsUntilTheListIsEmpty() {
        // Keys are stored before the screen starts, so two rows are enough to wait for.
        registerWithKeys()
        list = start(InstallationListActivity::class.java)
        waitFor { shown().size == 2 }

        cloud.changeInstallation("hotel-mirador") { it.addProperty("name", "Hotel Mirador Centro") }
        cloud.changeInstallation("oficinas-norte", null)
        pull()
        // Its key is fetched again too; a fetch still under way would store the installation back
        // after the next pull removed it, so the test waits for it as a user would.
        waitFor {
            // Names only are compared; the second half waits for the key fetch the pull started.
            shown().map { it.substringBefore(" |") } == listOf("Hotel Mirador Centro") &&
                storage.getInstallationsAndKeys()!!.all { it.keyDownloadStatus == Installation.KEY_DOWNLOAD_STATUS_DOWNLOADED }
        }
        assertEquals(View.INVISIBLE, empty)

        // Removing the last installation leaves no rows, and the empty view turns visible.
        cloud.changeInstallation("hotel-mirador", null)
        pull()
        waitFor { shown().isEmpty() }
        assertEquals(View.VISIBLE, empty)

        // A failed manual pull tells why; the automatic refresh of a new start stays silent.
        cloud.stop()
        // With the service stopped, the manual pull fails and its toast names the connection
        // problem.
        pull()
        waitFor { ShadowToast.getTextOfLatestToast() == list.getString(R.string.generic_connection_problem) }
        // Cleared so that the count below covers only the new start.
        ShadowToast.reset()
        list = start(InstallationListActivity::class.java)
        // Runs the new screen's automatic refresh to its end, and it fails like the pull did.
        settle()
        assertEquals(View.VISIBLE, empty)
        assertEquals(0, ShadowToast.shownToastCount())
        // startCloud also records the new service, so the base tearDown stops this one rather than
        // the stopped one.
        cloud = startCloud()
    }

    @Test
    fun aChangeStoredFromAnotherThreadReachesTheRowsOnTheMainThreadInOrder() {
        registerWithKeys()
        list = start(InstallationListActivity::class.java)
        waitFor { shown().size == 2 }
        val adapter = rows.adapter as InstallationListAdapter
        // The rows as the adapter's notifications move them, by installation id; new rows are null.
        val notified = adapter.installations.map { it.installationId }.toMutableList<String?>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Each insertion adds a single null at positionStart.
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = notified.add(positionStart, null)
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { notified.removeAt(positionStart) }
            // Replays a move as remove then insert: [h, o] moved from 0 to 1 becomes [o, h].
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = notified.add(toPosition, notified.removeAt(fromPosition))
        })

        // One refresh adds an installation that sorts first, renames one to the end and drops the other.
        val added = storage.getInstallationByInstallationId("oficinas-norte")!!.apply { installationId = "apartamentos"; name = "Apartamentos" }
        // added reuses the oficinas-norte object under a new id and name, so that id is not in the
        // list stored next.
        val renamed = storage.getInstallationByInstallationId("hotel-mirador")!!.apply { name = "Zafiro" }
        // Joined so that storing has finished; the unchanged adapter below shows the update waits
        // for the main thread.
        Thread { storage.storeInstallations(listOf(added, renamed), true) }.apply { start(); join() }
        assertEquals(listOf("hotel-mirador", "oficinas-norte"), adapter.installations.map { it.installationId })

        // Running the looper delivers the update and its notifications.
        settle()
        assertEquals(listOf("apartamentos", "hotel-mirador"), adapter.installations.map { it.installationId })
        // The one insertion is apartamentos, so nulls map to it; the mirror only matches if the
        // notifications arrived in order.
        assertEquals(listOf("apartamentos", "hotel-mirador"), notified.map { it ?: "apartamentos" })
        assertEquals(listOf("Apartamentos", "Zafiro"), shown().map { it.substringBefore(" |") })
    }

    @Test
    fun aUserWhoseInstallationsAreGoneSeesTheEmptyState() {
        // Without keys stored, the screen's own refresh finds that the service has no
        // installations left.
        register()
        cloud.changeInstallation("hotel-mirador", null)
        cloud.changeInstallation("oficinas-norte", null)
        list = start(InstallationListActivity::class.java)
        settle()
        assertEquals(View.VISIBLE, empty)
        // Checks the adapter's count, not only the laid-out children.
        assertEquals(0, rows.adapter!!.itemCount)
    }

    @Test
    fun anUpdatedGdprIsAcceptedBeforeTheListRefreshes() {
        register(gdprAccepted = false)
        prefs.setLastSelectedInstallationId(app, "hotel-mirador")
        list = start(InstallationListActivity::class.java)
        val gdpr = shadowOf(list).nextStartedActivity
        assertEquals(GdprUpdateActivity::class.java.name, gdpr.component!!.className)
        // A second poll finds nothing, so the GDPR screen is the only one started.
        assertEquals("nothing else opens before the acceptance", null, shadowOf(list).nextStartedActivity)

        // Built from the started intent, as the system would.
        val screen = start(GdprUpdateActivity::class.java, gdpr)
        screen.findViewById<View>(R.id.acceptButton).performClick()
        assertTrue(prefs.isGdprAccepted(app, true))
        assertTrue(screen.isFinishing)
        // Accepting finishes only the GDPR screen and leaves the list open underneath.
        assertFalse(list.isFinishing)
    }
}
