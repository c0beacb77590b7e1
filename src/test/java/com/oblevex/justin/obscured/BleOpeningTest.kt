package com.oblevex.justin.obscured

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.standin.BleLock
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** JustinSdk.startLockOpening as the details screen calls it, against the stand-in lock. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BleOpeningTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val mac = "2B7E151628AED2A6ABF7158809CF4F3C"

    private fun tag(id: ByteArray, hex: String, raw: Boolean) =
        Tag(TagId(id), HexUtils.toBytes(hex), if (raw) emptyList() else listOf(Tag.Permission.READABLE), raw)

    /** A key image as the cloud service issues it. */
    private fun keyImage(lpr: String, mac: String, auth: String = "000102030405060708090A0B0C0D0E0F") = KeyTags.encodeTagMap(
        listOf(
            tag(TagIds.getRootTag(), "0A0B", true), tag(TagIds.getAuthTag(), auth, true),
            tag(TagIds.getSecondaryAuthTag(), "BEEF", true), tag(TagIds.lpr(), lpr, false), tag(TagIds.mac(), mac, false)
        ).associateBy { it.id })

    private val issued = keyImage("C0FFEE01", mac)
    private lateinit var lock: BleLock

    @Before
    fun setUp() {
        // Binding runs JustinBleService itself, as Android would.
        System.setProperty("robolectric.bindRealServices", "true")
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        lock = BleLock(issued).apply { inRange = true }
    }

    @After
    fun tearDown() {
        // An opening a failed test left running would refuse the next test's.
        RunningBackends.setRunning(Backend.BLE, false)
    }

    /** Starts an opening with [keyImage] as the screen does; what its callback hears goes to the list, in order. */
    private fun start(keyImage: String, mode: OpeningMode = OpeningMode.STANDARD_MODE): List<Any> {
        val heard = mutableListOf<Any>()
        JustinSdk.getSdk(app).startLockOpening(object : KeyCallback {
            override fun retrieveKey(digitalKeyRetrieveParams: DigitalKeyRetrieveParams) = DigitalKey(keyImage)
        }, object : JustinCallback {
            override fun onSuccess(result: AuditTrail) { heard += result }
            override fun onFailure(error: JustinException) { heard += error }
            override fun onConnecting() { heard += "connecting" }
        }, UnlockingParams.Builder().setOpeningMode(mode).build())
        return heard
    }

    /** Opens with [keyImage] as the screen does and returns what its callback heard, in order. */
    private fun open(keyImage: String, mode: OpeningMode = OpeningMode.STANDARD_MODE, seconds: Long = 2): List<Any> =
        start(keyImage, mode).also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)) }

    private fun codes(heard: List<Any>) = heard.map { (it as? JustinException)?.errorCode ?: it }

    private fun opResult(heard: List<Any>): Int {
        assertEquals("connecting", heard.first())
        assertEquals(2, heard.size)
        return (heard[1] as AuditTrail).opResult
    }

    private fun aes(block: ByteArray) = Cipher.getInstance("AES/CBC/NoPadding")
        .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(HexUtils.toBytes(mac), "AES"), IvParameterSpec(ByteArray(16))) }
        .doFinal(block)

    @Test
    fun theLockAnswersEachOpeningWithItsResultAndAudit() {
        val granted = open(issued)
        assertEquals(2, opResult(granted))
        // The audit the screen stores: the lock's time stamp (the nonce's first 13 bytes) and the
        // lock's signature over it and the result.
        val audit = JSONObject(String(Base64.decode((granted[1] as AuditTrail).message, Base64.DEFAULT)))
        assertEquals("v1", audit.getString("version"))
        val data = Base64.decode(audit.getString("data"), Base64.DEFAULT)
        assertEquals(29, data.size)
        assertArrayEquals(aes(data.copyOfRange(0, 13) + byteArrayOf(2, 0, 0)), data.copyOfRange(13, 29))
        assertFalse(RunningBackends.isRunning(Backend.BLE))

        // A key whose lpr the lock knows but whose nonce signature is wrong is rejected.
        assertEquals(3, opResult(open(keyImage("C0FFEE01", "00" + mac.substring(2)))))

        lock.result = 11
        assertEquals(11, opResult(open(issued)))
    }

    @Test
    fun officeModeReachesTheLock() {
        assertEquals(6, opResult(open(issued, OpeningMode.OFFICE_MODE)))
        assertTrue(lock.officeMode)
        assertEquals(2, opResult(open(issued)))
        assertTrue(lock.officeMode)
    }

    @Test
    fun aLockFoundLateInTheScanStillOpens() {
        lock.inRange = false
        lock.answerDelayMs = 1_000
        Handler(Looper.getMainLooper()).postDelayed({ lock.inRange = true }, 8_500)
        assertEquals(2, opResult(open(issued, seconds = 13)))
    }

    @Test
    fun anOpeningWhileAnotherRunsIsRefusedToItsOwnCaller() {
        val running = start(issued)
        assertEquals(listOf(401), codes(open(issued)))
        assertEquals(2, opResult(running))
    }

    @Test
    fun failuresEndInTheirErrorCodes() {
        // A key without a valid auth value never reaches the lock: 402.
        assertEquals(listOf("connecting", 402), codes(open(keyImage("C0FFEE01", mac, auth = "0001"))))
        // A lock whose answer to the key's id, or to the signed nonce, is not the one expected
        // ends the exchange: 406 once the retries are used up.
        lock.faulty = { it.copyOf(it.size - 1) }
        assertEquals(listOf("connecting", 406), codes(open(issued)))
        lock.faulty = { if (it[0].toInt() == 0x05) byteArrayOf(0x06) + it.copyOfRange(1, it.size) else it }
        assertEquals(listOf("connecting", 406), codes(open(issued)))
        lock.inRange = false
        assertEquals(listOf(410), codes(open(issued, seconds = 11)))
        assertFalse(RunningBackends.isRunning(Backend.BLE))
    }
}
