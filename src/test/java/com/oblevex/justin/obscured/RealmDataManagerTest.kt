/*
 * Exercises the storage the app builds, RealmDataManager over DatabaseManager, EntityMapper and
 * AppPreferences, under Robolectric, and checks what it returns, broadcasts and tells its
 * listener. Credentials, the device, installations, audits and installation workers are each
 * stored and read back. Most tests first show that nothing user-bound is kept before credentials
 * exist, then store credentials to create the user. Broadcasts go to a LocalBroadcastManager
 * receiver, and listener calls are recorded as strings. Both are drained between checks, so each
 * assertion sees only the effects of the call before it.
 */
package com.oblevex.justin.obscured

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.oblevex.justin.datastore.entities.KeyEntity
import com.oblevex.justin.datastore.entities.LogoEntity
import com.oblevex.justin.models.device.Device
import com.oblevex.justin.models.installations.Installation
import com.oblevex.justin.models.installations.InstallationKey
import com.oblevex.justin.models.installations.InstallationWorker
import com.oblevex.justin.models.installations.Logo
import com.oblevex.justin.models.key.Audit
import com.oblevex.justin.models.key.Key
import com.oblevex.justin.models.user.Credential
import io.realm.Realm
import keystore.SoftwareKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Date

/** Storage as the app builds it: RealmDataManager over DatabaseManager, EntityMapper and AppPreferences. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RealmDataManagerTest {
    /**
     * The Robolectric application context, used for the database, the preferences and the local
     * broadcasts.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The one preferences object that every manager built by newStorage shares; tests also read
     * and write it directly, such as the last selected installation.
     */
    private val prefs = AppPreferences()
    private lateinit var storage: RealmDataManager
    /**
     * Intents caught by the receiver registered in setUp, read and emptied through sentBroadcasts.
     */
    private val broadcasts = ArrayList<Intent>()
    /**
     * Listener calls as plain strings: "all:" followed by the ids in list order, or "one:<id> of
     * <total>", so a test can compare them with a list literal.
     */
    private val listened = ArrayList<String>()

    @Before
    fun setUp() {
        // The software key store provider is installed before the first manager is built, so it is
        // already in place when the storage is created.
        SoftwareKeyStoreProvider.install()
        storage = newStorage()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts.add(intent)
            }
        }
        val filter = IntentFilter()
        // Each short name becomes com.oblevex.justin.managers.ACTION_<name>_SUCCESS, for example
        // ACTION_INSTALLATIONS_UPDATED_SUCCESS, the same actions the tests compare against.
        listOf("INSTALLATIONS_UPDATED", "SINGLE_INSTALLATION_UPDATED", "SINGLE_INSTALLATION_DELETED")
            .forEach { filter.addAction("com.oblevex.justin.managers.ACTION_${it}_SUCCESS") }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
        // Set on the storage built above; a manager made later by newStorage has no listener, and
        // its calls are not recorded.
        storage.listener = object : InstallationsListener {
            override fun onInstallationsChanged(allInstallations: List<Installation>) {
                listened.add("all:" + allInstallations.joinToString { it.installationId })
            }

            override fun onInstallationChanged(allInstallations: List<Installation>, installation: Installation) {
                listened.add("one:${installation.installationId} of ${allInstallations.size}")
            }
        }
    }

    /**
     * Every call gives a fresh manager over the same context and the shared prefs, so two managers
     * can be compared over one database.
     */
    private fun newStorage() = RealmDataManager(DatabaseManager(context, prefs), EntityMapper(), prefs)

    /**
     * Local broadcasts reach receivers through the main looper, so it is idled before reading. The
     * list is copied and then cleared, so the next call returns only broadcasts sent after this
     * one.
     */
    private fun sentBroadcasts(): List<Intent> {
        shadowOf(Looper.getMainLooper()).idle()
        return ArrayList(broadcasts).also { broadcasts.clear() }
    }

    /**
     * Builds an installation with a logo named after the id, one InstallationKey dated at 1000 ms,
     * and a guest key for room 101 that expires an hour from now. Passing image = null gives a key
     * that the storage treats as not valid, as the single-installation test shows.
     */
    private fun installation(id: String, name: String, image: String? = "0A0B") = Installation(
        id, name, "Street 1", "555", Logo("$id.png", "md5", "http://logo/$id"),
        arrayListOf(InstallationKey("key-$id", Date(1_000)))
    ).apply {
        key = Key().apply {
            this.image = image
            hotelRoom = "101"
            expirationDate = Date(System.currentTimeMillis() + 3_600_000)
            cardholderType = Key.CardholderType.GUEST
        }
    }

    /**
     * Opens the default Realm and closes it again through use, then counts every stored row of the
     * given entity type.
     */
    private fun count(type: Class<out io.realm.RealmModel>) = Realm.getDefaultInstance().use { it.where(type).findAll().size }

    @Test
    fun credentialsStoredOnAWorkerThreadAreReadEverywhereUntilTheDatabaseIsCleared() {
        // The credentials are stored on a separate thread and joined before anything is read, so
        // the later reads on the test thread must see data written from another thread.
        val worker = Thread { assertTrue(storage.storeCredentials(Credential("api-key", "api-secret"))) }
        worker.start()
        worker.join()

        // A second manager over the same preferences decrypts the same database key and sees the same data.
        val credential = newStorage().loadCredentials()!!
        assertEquals("api-key", credential.apiKey)
        assertEquals("api-secret", credential.apiSecret)
        assertTrue(storage.getDatabaseExists())

        // After clearing, the database no longer exists and no credentials can be loaded from it.
        storage.clearDatabase()
        assertFalse(storage.getDatabaseExists())
        assertNull(storage.loadCredentials())
    }

    @Test
    fun aDeviceStoredBeforeRegistrationIsLinkedToTheUserTheCredentialsCreate() {
        // Stored before any credentials exist: getStoredDevice returns it, but device stays null
        // because there is no user to link it to yet.
        storage.storeDevice(Device(phoneNumber = "+34600000000", model = "Pixel", registrationID = "token-1"))
        assertEquals("+34600000000", storage.getStoredDevice()!!.phoneNumber)
        assertNull(storage.device)

        // Storing credentials links the device stored earlier to the new user, so device now
        // carries its model and token.
        storage.storeCredentials(Credential("api-key", "api-secret"))
        val device = storage.device!!
        assertEquals("Pixel", device.model)
        assertEquals("token-1", device.registrationID)

        // Storing a copy with a new token replaces the linked device's token.
        storage.storeDevice(device.copy(registrationID = "token-2"))
        assertEquals("token-2", storage.device!!.registrationID)
    }

    @Test
    fun installationsAreInsertedModifiedAndDeletedWithTheirBroadcasts() {
        // With no user, storeInstallations returns null and stores nothing.
        assertNull("no user, nothing stored", storage.storeInstallations(listOf(installation("A", "Alpha")), true))
        storage.storeCredentials(Credential("api-key", "api-secret"))

        // Both installations are new, so both come back as changed. One broadcast carries the
        // total count of 2, and the listener receives one "all:" call in input order.
        assertEquals(2, storage.storeInstallations(listOf(installation("A", "Alpha"), installation("B", "Beta")), false)!!.size)
        val inserted = sentBroadcasts().single()
        assertEquals(2, inserted.getIntExtra("EXTRA_TOTAL_INSTALLATIONS_COUNT", -1))
        assertEquals(listOf("all:A, B"), listened)
        val stored = storage.getInstallationsAndKeys()!!.associateBy { it.installationId }
        assertEquals("Beta", stored["B"]!!.name)
        assertEquals(Logo("B.png", "md5", "http://logo/B"), stored["B"]!!.logo)
        assertEquals(listOf(InstallationKey("key-B", Date(1_000))), stored["B"]!!.keys)
        assertEquals("101", stored["B"]!!.key!!.hotelRoom)
        assertEquals(Key.CardholderType.GUEST, stored["B"]!!.key!!.cardholderType)
        assertTrue(stored["B"]!!.isNew)

        // The same list again changes nothing and tells nobody.
        assertEquals(0, storage.storeInstallations(listOf(installation("A", "Alpha"), installation("B", "Beta")), true)!!.size)
        assertTrue(sentBroadcasts().isEmpty())

        // B renamed without a key, A gone, C new.
        val renamed = installation("B", "Beta 2").apply { key = null }
        // B is given first, yet the result lists the new C before the modified B.
        val changed = storage.storeInstallations(listOf(renamed, installation("C", "Gamma")), false)!!
        assertEquals(listOf("C", "B"), changed.map { it.installationId })
        // A's deletion broadcast carries its id and no count. The list update carries no id and a
        // count of 2. extras.get is used so that a missing count reads as null instead of a
        // default.
        assertEquals(
            listOf("A" to null, null to 2),
            sentBroadcasts().map { it.getStringExtra("EXTRA_INSTALLATION_ID") to it.extras!!.get("EXTRA_TOTAL_INSTALLATIONS_COUNT") }
        )
        val after = storage.getInstallationsAndKeys()!!.associateBy { it.installationId }
        assertEquals(setOf("B", "C"), after.keys)
        assertEquals("Beta 2", after["B"]!!.name)
        assertEquals("the stored key is kept", "0A0B", after["B"]!!.key!!.image)
        assertTrue(after["B"]!!.isModified)
        // Only B's and C's logos are left, so the deleted A took its logo entity with it.
        assertEquals("A's logo went with it", 2, count(LogoEntity::class.java))
    }

    @Test
    fun aSingleInstallationIsStoredUpdatedAndDeleted() {
        // Without a user, storeSingleInstallation returns -1.
        assertEquals(-1, storage.storeSingleInstallation(installation("A", "Alpha")))
        storage.storeCredentials(Credential("api-key", "api-secret"))
        storage.storeInstallations(listOf(installation("B", "Beta")), false)
        sentBroadcasts()
        listened.clear()

        // The return value is the total number of stored installations, A plus B. The same 2
        // appears in the broadcast extra and in the listener string.
        assertEquals(2, storage.storeSingleInstallation(installation("A", "Alpha")))
        val single = sentBroadcasts().single()
        assertEquals("com.oblevex.justin.managers.ACTION_SINGLE_INSTALLATION_UPDATED_SUCCESS", single.action)
        assertEquals("A", single.getStringExtra("EXTRA_INSTALLATION_ID"))
        assertEquals(2, single.getIntExtra("EXTRA_TOTAL_INSTALLATIONS_COUNT", -1))
        assertEquals(listOf("one:A of 2"), listened)

        // The status-blind comparison that decides a quiet store hashes alike what it finds alike.
        val downloading = installation("A", "Alpha").apply { keyDownloadStatus = Installation.KEY_DOWNLOAD_STATUS_DOWNLOADING }
        val statusBlind = Installation.equivalenceWithoutDownloadStatus
        assertTrue(statusBlind.equivalent(installation("A", "Alpha"), downloading))
        assertEquals(statusBlind.hash(installation("A", "Alpha")), statusBlind.hash(downloading))

        // Visiting it is stored quietly; the same value again changes nothing.
        val visited = storage.getInstallationByInstallationId("A")!!.apply { isVisited = true }
        // The first store changes isVisited and returns the total of 2. The identical second store
        // returns 0. With notifyUpdate false, neither store sends a broadcast.
        assertEquals(2, storage.storeSingleInstallation(visited, checkVisited = true, notifyUpdate = false))
        assertEquals(0, storage.storeSingleInstallation(visited, checkVisited = true, notifyUpdate = false))
        assertTrue(sentBroadcasts().isEmpty())
        assertTrue(storage.getInstallationByInstallationId("A")!!.isVisited)

        // An update without a valid key deletes the stored key.
        storage.storeSingleInstallation(installation("A", "Alpha", image = null))
        assertNull(storage.getInstallationByInstallationId("A")!!.key)
        // The one KeyEntity left belongs to B.
        assertEquals(1, count(KeyEntity::class.java))

        // A is made the last selected installation so the deletion can be seen to clear it. The
        // drain that follows drops the broadcasts from the key removal above.
        prefs.setLastSelectedInstallationId(context, "A")
        sentBroadcasts()
        storage.deleteInstallation("A")
        val deleted = sentBroadcasts().single()
        assertEquals("com.oblevex.justin.managers.ACTION_SINGLE_INSTALLATION_DELETED_SUCCESS", deleted.action)
        assertEquals("A", deleted.getStringExtra("EXTRA_INSTALLATION_ID"))
        assertNull(storage.getInstallationByInstallationId("A"))
        assertNull(prefs.getLastSelectedInstallationId(context))
        assertEquals(listOf("B"), storage.getInstallationsAndKeys()!!.map { it.installationId })
    }

    @Test
    fun auditsAreKeptPerUserAndDeletedPerInstallation() {
        // An audit stored with no user is not kept, and getAudits returns null rather than an
        // empty list.
        storage.storeAudit(Audit("00", "A"))
        assertNull("no user, no audits", storage.getAudits())
        storage.storeCredentials(Credential("api-key", "api-secret"))

        storage.storeAudit(Audit("01", "A"))
        storage.storeAudit(Audit("02", "B", "v2"))
        // Audits come back in the order they were stored, including one with no installation id.
        storage.storeAudit(Audit("03", null))
        assertEquals(
            listOf(Audit("01", "A"), Audit("02", "B", "v2"), Audit("03", null)),
            storage.getAudits()
        )

        // Deleting by installation removes only that installation's audits. Once none are left,
        // getAudits returns null again.
        storage.deleteAuditsForInstallation("A")
        assertEquals(listOf(Audit("02", "B", "v2")), storage.getAudits())
        storage.deleteAuditsForInstallation("B")
        assertNull(storage.getAudits())
    }

    @Test
    fun installationWorkersAreReplacedWholeOrNotAtAll() {
        // The stored workers come back in the order they were given.
        storage.storeInstallationWorkers(listOf(InstallationWorker("A"), InstallationWorker("B")))
        assertEquals(listOf(InstallationWorker("A"), InstallationWorker("B")), storage.getInstallationWorkers())

        // A repeated id breaks the primary key: the transaction rolls back and the old workers stay.
        storage.storeInstallationWorkers(listOf(InstallationWorker("C"), InstallationWorker("C")))
        assertEquals(listOf(InstallationWorker("A"), InstallationWorker("B")), storage.getInstallationWorkers())

        // An empty list replaces the workers with nothing, and the read gives an empty list rather
        // than null.
        storage.storeInstallationWorkers(emptyList())
        assertTrue(storage.getInstallationWorkers().isEmpty())
    }
}
