/*
 * Drives the AuditManager from the application component against the test cloud of CloudTest, with
 * TestWorkManager running work on the calling thread. Storing an audit trail enqueues unique work
 * named OneTimeAuditSyncWorker, which runs when the main looper is idled. Its WorkInfo state, the
 * audits the cloud received and what storage still holds show whether an upload happened.
 */
package com.oblevex.justin.tasks

import android.os.Looper
import androidx.work.WorkInfo
import com.oblevex.justin.SaltoBaseApplication
import com.oblevex.justin.models.key.Audit
import com.oblevex.justin.obscured.CloudTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The audit of an opening goes through the app's AuditManager into storage and is uploaded by
 * the AuditSyncWorker it schedules; sent audits are deleted, a failed upload is retried after its
 * back-off.
 */
@RunWith(RobolectricTestRunner::class)
class AuditSyncWorkerTest : CloudTest() {
    /**
     * A getter, so the manager is looked up from the application component on every use.
     */
    private val auditManager get() = (context as SaltoBaseApplication).component.environment.auditManager()

    /**
     * The single WorkInfo enqueued under the audit sync name.
     */
    private fun sync() = TestWorkManager.unique(context, "OneTimeAuditSyncWorker")

    @Before
    fun setUpWork() {
        // WorkManager is installed before signIn, so any work enqueued from then on goes to the
        // in-memory instance.
        TestWorkManager.install(context)
        signIn()
    }

    @After
    fun tearDownWork() = TestWorkManager.uninstall()

    @Test
    fun aStoredAuditIsUploadedInTheBackgroundAndThenDeleted() {
        auditManager.storeAuditTrail("QVVESVQtMQ==", "hotel-mirador")
        val audit = Audit("QVVESVQtMQ==", "hotel-mirador")
        assertEquals(listOf(audit), storage.getAudits())

        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WorkInfo.State.SUCCEEDED, sync().state)
        assertEquals(listOf(audit), cloud.audits())
        assertNull(storage.getAudits())
    }

    @Test
    fun auditsWaitForAVerifiedPhoneAndAFailedUploadIsRetried() {
        // With the phone not verified, the work still succeeds but uploads nothing, and the audit
        // stays stored.
        prefs.setPhoneVerified(context, false)
        auditManager.storeAuditTrail("QQ==", "hotel-mirador")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WorkInfo.State.SUCCEEDED, sync().state)
        assertEquals(listOf(Audit("QQ==", "hotel-mirador")), storage.getAudits())

        prefs.setPhoneVerified(context, true)
        cloud.unauthorized = true
        auditManager.storeAuditTrail("Qg==", "oficinas-norte")
        shadowOf(Looper.getMainLooper()).idle()
        // A refused upload leaves the work ENQUEUED after one attempt, waiting for its back-off.
        // Nothing reaches the cloud and both audits stay stored.
        assertEquals(WorkInfo.State.ENQUEUED, sync().state)
        assertEquals(1, sync().runAttemptCount)
        assertTrue(cloud.audits().isEmpty())
        assertEquals(2, storage.getAudits()!!.size)

        cloud.unauthorized = false
        // runDue marks the back-off as met and runs the work again. Both audits are then uploaded
        // in the order they were stored, and storage is emptied.
        TestWorkManager.runDue(context, "OneTimeAuditSyncWorker")
        assertEquals(WorkInfo.State.SUCCEEDED, sync().state)
        assertEquals(listOf(Audit("QQ==", "hotel-mirador"), Audit("Qg==", "oficinas-norte")), cloud.audits())
        assertNull(storage.getAudits())
    }
}
