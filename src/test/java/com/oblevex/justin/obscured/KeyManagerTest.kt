/*
 * Exercises KeyManager and RealmDataManager against the CloudService that CloudTest starts for
 * each test: registration and SMS activation, refusals at registration, installation and key sync,
 * refreshing one installation, a revoked credential, and uploads of audits and device patches.
 * Most tests sign in first, then compare what KeyManager returns with what storage and the service
 * hold afterward. Sync results come as SyncResult values, paired with a downloaded-key count or an
 * HTTP code, and waitFor runs the main looper where an outcome arrives later.
 */
package com.oblevex.justin.obscured

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cloud.CloudService
import com.oblevex.justin.models.SaltoHttpError
import com.oblevex.justin.models.device.Device
import com.oblevex.justin.models.device.DevicePatch
import com.oblevex.justin.models.installations.Installation
import com.oblevex.justin.models.installations.KeyDownloadError
import com.oblevex.justin.models.key.Audit
import com.oblevex.justin.models.key.Key
import com.oblevex.justin.obscured.KeyManager.SyncResult
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KeyManagerTest : CloudTest() {

    /**
     * Throws a NullPointerException when no installation with that id is stored.
     */
    private fun stored(id: String) = storage.getInstallationByInstallationId(id)!!

    /**
     * Formats in the JVM default time zone, so stored dates are compared as local wall-clock
     * times.
     */
    private fun wallClock(key: Key) = SimpleDateFormat("yyyy-MM-dd HH:mm").run {
        format(key.activationDate) + " / " + format(key.expirationDate)
    }

    @Test
    fun aRegisteredPhoneIsActivatedOnlyWithTheCodeItWasSent() {
        assertNull(keyManager.registerDevice(context, PHONE))
        // Registration stores the service's id for this phone as the unique identifier.
        assertEquals(CloudService.deviceId(PHONE), prefs.getUniqueIdentifier(context))
        val device = storage.getStoredDevice()!!
        assertEquals(PHONE, device.phoneNumber)
        assertEquals(Device.OperatingSystem.Android.value, device.operatingSystem)
        assertEquals(Device.SecureElementState.MISSING.value, device.secureElementState)

        val code = cloud.lastCode(PHONE)!!
        assertEquals(6, code.length)
        // Picks a code sure to differ from the sent one: 000000, or 111111 if the sent code is
        // 000000.
        val wrong = keyManager.activateDevice(context, if (code == "000000") "111111" else "000000")!!
        assertFalse("403", wrong.isValid)
        assertNull(wrong.credentialOptional)

        val right = keyManager.activateDevice(context, code)!!
        assertTrue(right.isValid)
        assertTrue(right.credentialOptional!!.isValid)
    }

    @Test
    fun registrationTellsANumberWithoutKeysAndTooManySmsApart() {
        // Numbers the service holds no keys for come back as an error, not null.
        assertEquals(SaltoHttpError.DEVICE_WITHOUT_DIGITALKEYS, keyManager.registerDevice(context, "+34600333444")!!.code)
        assertEquals(SaltoHttpError.DEVICE_WITHOUT_DIGITALKEYS, keyManager.registerDevice(context, "+34699999999")!!.code)

        // SMS_LIMIT registrations succeed, then the next is refused with the window length in
        // minutes as its data.
        repeat(CloudService.SMS_LIMIT) { assertNull(keyManager.registerDevice(context, PHONE)) }
        val flooding = keyManager.registerDevice(context, PHONE)!!
        assertEquals(SaltoHttpError.SMS_FLOODING_EXCEPTION, flooding.code)
        assertEquals("${CloudService.SMS_WINDOW_MINUTES}", flooding.data)
    }

    @Test
    fun installationsAreStoredWithTheirKeysAndOnlyChangedKeysAreFetchedAgain() {
        signIn()
        // The first sync downloads keys for both installations, so the count is 2.
        assertEquals(Pair(SyncResult.KEY_SUCCESSFULLY_DOWNLOADED, 2), keyManager.getInstallationsAndKeys(false))

        val mirador = stored("hotel-mirador")
        assertEquals("Hotel Mirador", mirador.name)
        assertEquals("+34910000001", mirador.contactPhoneNumber)
        assertTrue(mirador.logo!!.link!!.endsWith("/logos/hotel-mirador.png"))
        assertEquals(Installation.KEY_DOWNLOAD_STATUS_DOWNLOADED, mirador.keyDownloadStatus)
        val key = mirador.key!!
        assertEquals("204", key.hotelRoom)
        assertEquals(Key.CardholderType.GUEST, key.cardholderType)
        assertEquals("the service's wall-clock times", "2025-01-10 14:00 / 2030-01-14 12:00", wallClock(key))
        val digitalKey = DigitalKey(key.image)
        assertTrue(digitalKey.hasValidKeys())
        // The lpr and mac values are taken from the image the service sent and compared as hex.
        assertEquals("4D4952000204", digitalKey.getTag(TagId(TagIds.lpr()))!!.value())
        assertEquals("2B7E151628AED2A6ABF7158809CF4F3C", digitalKey.getTag(TagId(TagIds.mac()))!!.value())
        assertEquals(Key.CardholderType.STAFF, stored("oficinas-norte").key!!.cardholderType)

        // Nothing changed on the service, so no key is fetched and the count is 0.
        assertEquals(Pair(SyncResult.NO_KEY_UPDATES, 0), keyManager.getInstallationsAndKeys(false))

        // A changed key alone is fetched again, in the background by default.
        cloud.changeKey("key-norte-staff") { it.addProperty("hotelRoom", "Floor 4") }
        // The default arguments fetch in the background: the call counts 1 key before storage
        // holds the new room, and waitFor idles the main looper until it does.
        assertEquals(Pair(SyncResult.KEY_SUCCESSFULLY_DOWNLOADED, 1), keyManager.getInstallationsAndKeys())
        waitFor { stored("oficinas-norte").key?.hotelRoom == "Floor 4" }
        // The other key keeps its room, showing that only the changed key was fetched.
        assertEquals("204", stored("hotel-mirador").key!!.hotelRoom)
    }

    @Test
    fun oneInstallationIsRefreshedItsGoneKeyRemovedAndAGoneInstallationReported() {
        signIn()
        // An id the service does not know gives INSTALLATION_NOT_FOUND even before any sync.
        assertEquals(SyncResult.INSTALLATION_NOT_FOUND, keyManager.downloadInstallationAndKey("unknown", false, true, false))
        keyManager.getInstallationsAndKeys(false)

        cloud.changeInstallation("hotel-mirador") { it.addProperty("name", "Hotel Mirador Centro") }
        // The installation fields are refreshed in storage, while the unchanged key makes the call
        // report NO_KEY_UPDATES.
        assertEquals(SyncResult.NO_KEY_UPDATES, keyManager.downloadInstallationAndKey("hotel-mirador", false, true, false))
        assertEquals("Hotel Mirador Centro", stored("hotel-mirador").name)
        assertTrue("the stored key stays", stored("hotel-mirador").key?.isValid == true)
        // A tag the lock wrote into the stored key, which the service's key lacks, stays.
        val written = stored("hotel-mirador").apply {
            // Adds tag 15 with value 7 to the stored image the way a lock write would, then stores
            // it without the visited check.
            key!!.image = DigitalKey(key!!.image).apply { addTag(Tag(TagId(byteArrayOf(0x15)), byteArrayOf(7), listOf(Tag.Permission.READABLE), false)) }.serialize()
        }
        storage.storeSingleInstallation(written, checkVisited = false, notifyUpdate = true)
        // With the last flag set the key is downloaded although unchanged, and the merge keeps tag
        // 15, which the service's key lacks.
        assertEquals("forced", SyncResult.KEY_SUCCESSFULLY_DOWNLOADED, keyManager.downloadInstallationAndKey("hotel-mirador", false, true, true))
        assertArrayEquals(byteArrayOf(7), DigitalKey(stored("hotel-mirador").key!!.image).getTag(TagId(byteArrayOf(0x15)))!!.data)

        cloud.changeKey("key-mirador-204", null)
        // With the key gone on the service, the stored key is cleared and a 404 error and MISSING
        // status are recorded.
        assertEquals(SyncResult.KEY_NOT_FOUND, keyManager.downloadInstallationAndKey("hotel-mirador", false, true, false))
        val withoutKey = stored("hotel-mirador")
        assertNull(withoutKey.key)
        assertEquals(KeyDownloadError(404, SaltoHttpError.GENERIC_RULE_VIOLATION, "Key not found"), withoutKey.keyDownloadError)
        assertEquals(Installation.KEY_DOWNLOAD_STATUS_MISSING, withoutKey.keyDownloadStatus)

        cloud.changeInstallation("hotel-mirador", null)
        assertEquals(SyncResult.INSTALLATION_NOT_FOUND, keyManager.downloadInstallationAndKey("hotel-mirador", false, true, false))
    }

    @Test
    fun aRevokedCredentialIsReportedAndBroadcastForTheScreensToLogOut() {
        signIn()
        val received = ArrayList<Intent>()
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent)
            }
        }, IntentFilter(KeyManager.NETWORK_AUTH_ERROR_ACTION))

        cloud.unauthorized = true
        // An unauthorized answer yields REQUEST_PROBLEM paired with UNAUTHORIZED_CODE instead of a
        // count, and KeyManager broadcasts NETWORK_AUTH_ERROR_ACTION locally.
        assertEquals(Pair(SyncResult.REQUEST_PROBLEM, KeyManager.UNAUTHORIZED_CODE), keyManager.getInstallationsAndKeys(false))
        // waitFor idles the main looper until the receiver has recorded one intent.
        waitFor { received.size == 1 }
    }

    @Test
    fun auditsAndDevicePatchesReachTheService() {
        signIn()
        val audits = listOf(Audit("0210A1B2", "hotel-mirador"), Audit("03", "hotel-mirador"))
        assertTrue(keyManager.sendAudits("hotel-mirador", audits))
        // The service holds the audits in the order they were sent.
        assertEquals(audits, cloud.audits())
        // An installation id this user has no key for makes sendAudits return false.
        assertFalse("not this user's", keyManager.sendAudits("elsewhere", audits))

        assertTrue(keyManager.patchDevice(context, DevicePatch("token-2")))
        assertEquals("token-2", cloud.patches(CloudService.deviceId(PHONE)).single().registrationID)
        cloud.unauthorized = true
        // Once the service answers unauthorized, patchDevice returns false.
        assertFalse(keyManager.patchDevice(context, DevicePatch("token-3")))
    }
}
