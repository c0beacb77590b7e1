/*
 * Drives JustinHceService through NfcReader after setUp enables the host-card-emulation feature,
 * initializes the stack with an in-test retriever and callback, and turns the service on for a
 * fresh activity. The retriever serves one image by installation id and adds a 300-byte readable
 * tag 16 to every key it returns, so reading that tag needs chained responses. The callback
 * collects error codes, audit trails and updated keys, which each test checks after talking to the
 * service. tearDown clears every backend's running and enabled flags, since RunningBackends keeps
 * them beyond a single test.
 */
package com.oblevex.justin.obscured

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.app.Service
import android.content.pm.PackageManager
import android.util.Base64
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.hce.JustinHceService
import com.oblevex.standin.nfc.NfcReader
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The NFC opening end to end: the reader stand-in talks to a real JustinHceService, whose stack
 * takes its key from HceManager's retriever and reports through HceManager's callbacks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HceOpeningTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    private fun tlv(tag: String, value: String) = tag + "%02X".format(value.length / 2) + value
    private fun gp(permissions: Int, tag: String, value: String) = tlv("07", "%02X".format(permissions) + tlv(tag, value))

    private val auth = "000102030405060708090A0B0C0D0E0F"
    /**
     * Values 0 to 299 wrap as signed bytes, and 300 bytes is more than one response can carry.
     */
    private val long = ByteArray(300) { it.toByte() }
    /**
     * Tag 10 carries 0x05 and tag 15 carries 0x0A; the opening test reads the first and can write
     * only the second.
     */
    private val image = tlv("01", "0A0B") + tlv("02", auth) + tlv("03", "BEEF") + gp(0x05, "10", "112233") +
        gp(0x0B, "13", "") + gp(0x0A, "15", "00")
    private val images = mapOf("site-0001" to image)

    private val errors = mutableListOf<Int>()
    private val results = mutableListOf<AuditTrail>()
    private val updates = mutableListOf<Pair<DigitalKey, DigitalKeyRetrieveParams>>()

    private val retriever = object : DigitalKeyRetriever {
        override fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey =
            DigitalKey(images.getValue(InstallationIdMapper.fromKeyId(digitalKeyRetrieveParams.identifier()!!))).apply {
                addTag(Tag(TagId(byteArrayOf(0x16)), long, listOf(Tag.Permission.READABLE, Tag.Permission.READ_WITHOUT_SECURITY), false))
            }
    }

    private val callback = object : DigitalKeyUpdatedCallback {
        override fun onSuccess(auditTrail: AuditTrail) { results += auditTrail }
        override fun onError(error: JustinException) { errors += error.errorCode }
        override fun onDigitalKeyUpdated(newDigitalKey: DigitalKey, digitalKeyRetrieveParams: DigitalKeyRetrieveParams) {
            updates += newDigitalKey to digitalKeyRetrieveParams
        }
    }

    private lateinit var service: JustinHceService

    /**
     * Each tap builds and creates a new service and stores it in service, so the direct APDU calls
     * below reach the instance of the latest tap.
     */
    private fun tap(): NfcReader = NfcReader(Robolectric.buildService(JustinHceService::class.java).create().get().also { service = it })

    @Before
    fun setUp() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        DigitalKeySynchronizer.initHce(app, retriever, callback, false)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        HceServiceController.turnOnServiceIfConfigured(activity, JustinHceService::class.java)
    }

    @After
    fun tearDown() {
        Backend.values().forEach { RunningBackends.setRunning(it, false); RunningBackends.setEnabled(it, false) }
    }

    @Test
    fun openingReadsTheKeyAndCloseDeliversResultAndAudit() {
        val reader = tap()
        assertTrue(reader.select())
        assertEquals(0, reader.open("site-0001"))
        assertArrayEquals(HexUtils.toBytes(auth), reader.readTag(TagIds.getAuthTag()))
        assertArrayEquals(HexUtils.toBytes("112233"), reader.readTag(TagIds.lpr()))
        // A 301-byte answer comes in chunks of at most 196 bytes, 61 XX while more is pending.
        val first = service.processCommandApdu(HexUtils.toBytes("00010000020216FF"), null)
        // 0x69 is 105, the bytes still pending: 301 minus the 196 in this response.
        assertEquals("6169", ByteArrays.toHex(first.copyOfRange(196, 198)))
        // GET RESPONSE (00 C0) with Le FF fetches the remaining 105 bytes, followed by status 90
        // 00.
        val rest = service.processCommandApdu(HexUtils.toBytes("00C00000FF"), null)
        assertArrayEquals(byteArrayOf(0) + long + byteArrayOf(0x90.toByte(), 0), first.copyOf(196) + rest)
        // A 302-byte command goes as MULTI_REQ fragments ended by a request.
        assertEquals(0, reader.writeTag(byteArrayOf(0x15), long))
        // Not writable: NOT FOUND, and raw tags never: ERROR.
        assertEquals(2, reader.writeTag(TagIds.lpr(), byteArrayOf(1)))
        assertEquals(1, reader.writeTag(TagIds.getAuthTag(), byteArrayOf(1)))
        assertEquals(0, reader.writeAudit("door-1", 7))
        // The audit write alone reaches no callback; the trail comes only with close.
        assertEquals(listOf<AuditTrail>(), results)
        assertEquals(0, reader.close(2))
        reader.leave()

        assertEquals(listOf<Int>(), errors)
        val trail = results.single()
        assertEquals(2, trail.opResult())
        // auditData is Base64 of JSON with a version and the Base64 audit bytes, which must equal
        // the last audit the reader wrote.
        val json = JSONObject(String(Base64.decode(trail.auditData(), Base64.NO_WRAP)))
        assertEquals("v1", json.getString("version"))
        assertArrayEquals(reader.lastAudit, Base64.decode(json.getString("data"), Base64.NO_WRAP))
        // Exactly one updated key is reported, holding the tag 15 write and an audit tag whose
        // first byte is the close result 2.
        val (key, params) = updates.single()
        assertEquals("site-0001", InstallationIdMapper.fromKeyId(params.identifier()!!))
        assertArrayEquals(long, key.getTag(TagId(byteArrayOf(0x15)))!!.data)
        assertEquals(2, key.getTag(TagId(TagIds.audit()))!!.data[0].toInt())
    }

    @Test
    fun unknownKeyIsNotFoundAndReported402() {
        val reader = tap()
        assertTrue(reader.select())
        // 2 is the NOT FOUND answer, and the failure reaches onError as 402 with no audit trail.
        assertEquals(2, reader.open("site-0002"))
        assertEquals(listOf(402), errors)
        assertEquals(listOf<AuditTrail>(), results)
        // The session waits for an OPEN with a key it has.
        assertEquals(0, reader.open("site-0001"))
        assertEquals(0, reader.close(2))
        assertEquals(2, results.single().opResult())
    }

    @Test
    fun theNextTapIsServedAsTheFirstAndAStickyRestartKeepsTheService() {
        val reader = tap()
        assertTrue(reader.select())
        assertEquals(0, reader.open("site-0001"))
        reader.leave()
        // A new reader on the same service selects again after leave, and the first reader object
        // then opens against that same instance.
        assertTrue(NfcReader(service).select())
        assertEquals(0, reader.open("site-0001"))
        // The system restarts the sticky service with no intent.
        assertEquals(Service.START_STICKY, (service as Service).onStartCommand(null, 0, 1))
    }

    @Test
    fun lockedDeviceGetsTheLockedAnswerWhenUnlockIsRequired() {
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        // A locked keyguard alone does not block selection; only once setUnlockRequired(true) is
        // set does select get status 6600, until the keyguard unlocks.
        assertTrue(tap().select())

        HceServiceController.setUnlockRequired(true)
        assertEquals(0x6600, assertThrows(NfcReader.StatusException::class.java) { tap().select() }.statusWord)
        keyguard.setKeyguardLocked(false)
        assertTrue(tap().select())
    }

    @Test
    fun busyWhileBleRunsAndDisabledUntilTurnedOn() {
        val reader = tap()
        assertTrue(reader.select())
        RunningBackends.setRunning(Backend.BLE, true)
        // While BLE is running the open answers 6F00 and onError gets 401, and the same session
        // opens once BLE stops.
        assertEquals(0x6F00, assertThrows(NfcReader.StatusException::class.java) { reader.open("site-0001") }.statusWord)
        assertEquals(listOf(401), errors)
        RunningBackends.setRunning(Backend.BLE, false)
        assertEquals(0, reader.open("site-0001"))

        RunningBackends.setEnabled(Backend.HCE, false)
        // With HCE disabled, even select on a new tap answers 6F00.
        assertEquals(0x6F00, assertThrows(NfcReader.StatusException::class.java) { tap().select() }.statusWord)
    }
}
