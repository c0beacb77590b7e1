// Stand-in for a BLE door lock (outside hardware) on Robolectric's Bluetooth shadows: it advertises the unlock service, serves it over GATT and answers the legacy exchange (gaps/NOTES.md section 5).
@file:Suppress("DEPRECATION")

package com.oblevex.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.oblevex.justin.obscured.AesCipher
import com.oblevex.justin.obscured.BerTlvCodec
import com.oblevex.justin.obscured.ByteArrays
import com.oblevex.justin.obscured.DigitalKey
import com.oblevex.justin.obscured.ProtocolVersion
import com.oblevex.justin.obscured.TagId
import com.oblevex.justin.obscured.TagIds
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A legacy BLE lock that knows one digital key: the key image the cloud service issued, read
 * with the app's own [DigitalKey] and [TagIds]. While [inRange] it advertises the unlock service
 * every [ADVERTISING_INTERVAL_MS] to the phone's active scans; a scan hears it from the second
 * advertisement after the scan started. A phone that connects finds the
 * unlock service with its indicate (…0002, with the client configuration descriptor) and write
 * (…0003) characteristics, and the lock answers on the main looper, as the radio would:
 * - the phone enables indications on 0002;
 * - the phone writes 02 ‖ lpr value [‖ office-mode TLV]; the lock indicates 03 ‖ nonce (13 ASCII
 *   digits of its clock in ms, then 3 random bytes);
 * - the phone writes 04 ‖ the nonce encrypted with AES-CBC, the key's mac value and
 *   [AesCipher.defaultIv]; the lock indicates 05 ‖ result ‖ 01 10 ‖ audit signature.
 * The result is 3 (rejected) unless the lpr and the signed nonce are the known key's; otherwise it
 * is [result] when set, else 6 or 10 for an office-mode opening (office mode begins / ends), else 2.
 * The audit signature is the nonce's first 13 bytes, the result and two zero bytes, encrypted with
 * the key's mac value.
 */
class BleLock(keyImage: String, val address: String = "C0:FF:EE:00:00:01", private val name: String = "Door") {

    private val lpr: ByteArray
    private val mac: ByteArray
    private val main = Handler(Looper.getMainLooper())
    private val random = SecureRandom()

    /** The result the lock gives a key it recognises (11 key cancelled, ...); null for its own. */
    var result: Int? = null

    /** How long the lock takes to answer each write of the phone. */
    var answerDelayMs = 0L

    /** Rewrites each answer before it is indicated, as a faulty lock would; null sends them as they are. */
    var faulty: ((ByteArray) -> ByteArray)? = null

    /** Whether the door is held open in office mode. */
    var officeMode = false
        private set

    /** While true the lock advertises; set false, it is out of the phone's range. */
    var inRange = false
        set(value) {
            val start = value && !field
            field = value
            if (start) {
                main.post(advertise)
            }
        }

    init {
        val key = DigitalKey(keyImage)
        lpr = key.getTag(TagId(TagIds.lpr()))!!.data
        mac = key.getTag(TagId(TagIds.mac()))!!.data
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
            .setGattConnectionInterceptor { gatt -> Link(gatt) }
    }

    private val scansSeen: MutableSet<android.bluetooth.le.ScanCallback> = Collections.newSetFromMap(WeakHashMap())

    private val advertise = object : Runnable {
        override fun run() {
            if (!inRange) {
                return
            }
            val adapter = BluetoothAdapter.getDefaultAdapter()
            val scanner = if (adapter.isEnabled) adapter.bluetoothLeScanner else null
            if (scanner != null) {
                val advertisement = scanResult()
                for (scan in shadowOf(scanner).activeScans.toList()) {
                    val callback = scan.scanCallback() ?: continue
                    val matches = scan.scanFilters().isNullOrEmpty() || scan.scanFilters().any { it.matches(advertisement) }
                    // A scan picks the lock up from the advertisement after the one it started during.
                    if (matches && !scansSeen.add(callback)) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement)
                    }
                }
            }
            main.postDelayed(this, ADVERTISING_INTERVAL_MS)
        }
    }

    // Flags, the complete list of 128-bit services (least significant byte first) and the name.
    private fun scanResult(): ScanResult {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE.leastSignificantBits).putLong(SERVICE.mostSignificantBits).array()
        val nameBytes = name.toByteArray()
        val record = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        return ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos())
    }

    /**
     * One GATT connection of the phone to this lock: serves the unlock service and sees what the
     * phone writes, passing every callback on to the phone's own.
     */
    private inner class Link(private val gatt: BluetoothGatt) : BluetoothGattCallback() {
        private val shadow = shadowOf(gatt)
        private val phone: BluetoothGattCallback = shadow.gattCallback
        private val indicate = BluetoothGattCharacteristic(INDICATE, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0)
        private val write = BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        private var indicating = false
        private var recognised = false
        private var officeRequested = false
        private var nonce: ByteArray? = null

        init {
            indicate.addDescriptor(BluetoothGattDescriptor(JustinBleService.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
            val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(indicate)
            service.addCharacteristic(write)
            shadow.setGattCallback(this)
            shadow.addDiscoverableService(service)
            shadow.allowCharacteristicNotification(indicate)
            main.post { if (inRange) shadow.notifyConnection(address) }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            phone.onConnectionStateChange(gatt, status, newState)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = phone.onServicesDiscovered(gatt, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.characteristic === indicate) {
                indicating = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
            }
            phone.onDescriptorWrite(gatt, descriptor, status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val value = characteristic.value.clone()
            phone.onCharacteristicWrite(gatt, characteristic, status)
            if (characteristic === write) {
                main.postDelayed({ receive(value) }, answerDelayMs)
            }
        }

        private fun receive(value: ByteArray) {
            val body = value.copyOfRange(1, value.size)
            when (value[0].toInt()) {
                0x02 -> {
                    recognised = body.size >= lpr.size && body.copyOfRange(0, lpr.size).contentEquals(lpr)
                    val tlvs = if (recognised) BerTlvCodec().parseTlvs(body, lpr.size) else emptyList()
                    officeRequested = tlvs.any { it.tag == ByteArrays.toLong(TagIds.getOfficeModeTag()) && it.value.contentEquals(byteArrayOf(1)) }
                    val clock = "%013d".format(System.currentTimeMillis()).takeLast(13).toByteArray()
                    val fresh = clock + ByteArray(3).also { random.nextBytes(it) }
                    nonce = fresh
                    indicate(byteArrayOf(0x03) + fresh)
                }
                0x04 -> {
                    val sent = nonce ?: return
                    nonce = null
                    val granted = recognised && body.contentEquals(encrypt(sent))
                    val answer = when {
                        !granted -> 3
                        result != null -> result!!
                        officeRequested -> { officeMode = !officeMode; if (officeMode) 6 else 10 }
                        else -> 2
                    }
                    val signature = encrypt(sent.copyOfRange(0, 13) + byteArrayOf(answer.toByte(), 0, 0))
                    indicate(byteArrayOf(0x05, answer.toByte(), 0x01, 0x10) + signature)
                }
            }
        }

        private fun indicate(answer: ByteArray) {
            if (!indicating || !shadow.isConnected) {
                return
            }
            val value = faulty?.invoke(answer) ?: answer
            indicate.value = value
            phone.onCharacteristicChanged(gatt, indicate, value)
        }

        private fun encrypt(block: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/CBC/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(mac, "AES"), IvParameterSpec(AesCipher.defaultIv()))
            return cipher.doFinal(block)
        }
    }

    companion object {
        const val ADVERTISING_INTERVAL_MS = 100L
        private val SERVICE: UUID = ProtocolVersion.V1.serviceUuid()
        private val INDICATE: UUID = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17")
        private val WRITE: UUID = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17")
    }
}
