package com.oblevex.justin.tasks

import android.app.job.JobScheduler
import android.content.pm.PackageManager
import androidx.work.impl.background.systemjob.SystemJobService
import com.oblevex.justin.models.installations.InstallationWorker
import com.oblevex.justin.obscured.CloudTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The periodic key refresh the app schedules at start, run against the cloud stand-in: it
 * refreshes the list, force-downloads keys that expire within 24 hours (once while they still
 * do), and wipes the registration when the service no longer knows the credential.
 */
@RunWith(RobolectricTestRunner::class)
class KeyDownloadWorkerTest : CloudTest() {
    private fun stored(id: String) = storage.getInstallationByInstallationId(id)!!

    private fun refresh() = TestWorkManager.runDue(context, "PeriodicKeyDownloadWorker")

    private fun supportHce() = shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)

    @Before
    fun setUpWork() {
        TestWorkManager.install(context)
        // As the application does at start.
        KeyDownloadWorker.schedule(false)
        signIn()
        keyManager.getInstallationsAndKeys(false)
    }

    @After
    fun tearDownWork() = TestWorkManager.uninstall()

    @Test
    fun theRefreshUpdatesTheListAndForcesTheDownloadOfAKeyAboutToExpire() {
        // WorkManager hands the periodic work to JobScheduler, to run in its service that the
        // manifest declares.
        val job = context.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(SystemJobService::class.java.name, job.service.className)
        assertEquals("android.permission.BIND_JOB_SERVICE", context.packageManager.getServiceInfo(job.service, 0).permission)

        val mirador = stored("hotel-mirador")
        mirador.key!!.expirationDate = Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(3))
        storage.storeSingleInstallation(mirador, false, true)
        cloud.changeInstallation("oficinas-norte") { it.addProperty("name", "Oficinas Norte II") }

        // Without card emulation there are no keys to keep fresh.
        refresh()
        assertEquals("Oficinas Norte", stored("oficinas-norte").name)

        supportHce()
        refresh()
        assertEquals("Oficinas Norte II", stored("oficinas-norte").name)
        // The list alone brings no key whose header is unchanged: only the forced download does.
        assertFalse(stored("hotel-mirador").key!!.expiresIn24h)
        assertTrue(storage.getInstallationWorkers().isEmpty())
    }

    @Test
    fun aKeyStillExpiringAfterItsForcedDownloadIsRememberedUntilRenewed() {
        supportHce()
        val soon = Instant.now().plus(2, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS)
        cloud.changeKey("key-mirador-204") { it.addProperty("expirationDate", soon.toString()) }
        refresh()
        assertTrue(stored("hotel-mirador").key!!.expiresIn24h)
        assertEquals(listOf(InstallationWorker("hotel-mirador")), storage.getInstallationWorkers())

        cloud.changeKey("key-mirador-204") { it.addProperty("expirationDate", "2031-01-14T12:00:00Z") }
        refresh()
        assertFalse(stored("hotel-mirador").key!!.expiresIn24h)
        assertTrue(storage.getInstallationWorkers().isEmpty())
    }

    @Test
    fun aRevokedCredentialWipesTheRegistration() {
        supportHce()
        cloud.unauthorized = true
        refresh()
        assertFalse(prefs.isPhoneVerified(context))
        assertFalse(prefs.isFirstRun(context))
        assertNull(storage.loadCredentials())
        assertNull(storage.getInstallationsAndKeys())
    }
}
