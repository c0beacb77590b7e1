package com.oblevex.justin.obscured

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.ParcelUuid
import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * Scans for one lock of a protocol: the first device that advertises the protocol's service is
 * reported, or null when none is seen within the timeout. Results arrive on the main thread.
 */
@Suppress("MissingPermission")
internal class BleScanner(private val context: Context) {

    /**
     * What a scan reports: a lock or null (timeout), or an error when it cannot scan.
     */
    interface ScanCallback {
        fun onError(justinException: JustinException)
        fun onDeviceFound(device: JustinBluetoothDevice?)
    }

    private val logger = LogWriterFactory.getLogger(BleScanner::class.java)
    private val handler = Handler(context.mainLooper)
    private var leScanner: BluetoothLeScanner? = null
    private var callback: ScanCallback? = null

    private val timeout = Runnable {
        logger.debug("Scan timed out")
        finish()?.onDeviceFound(null)
    }

    private val scanCallback = object : android.bluetooth.le.ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // The scan reads only legacy locks (ProtocolVersion.V1); no Bluenet lock is told apart.
            finish()?.onDeviceFound(JustinBluetoothDevice(result, isBluenet = false))
        }

        override fun onScanFailed(errorCode: Int) {
            logger.error("Scan failed: $errorCode")
            finish()?.onError(JustinException(400))
        }
    }

    /**
     * Starts scanning for locks of [protocolVersion] for at most [timeoutMillis]. Without an
     * enabled Bluetooth adapter it reports 407 at once.
     */
    fun scan(protocolVersion: ProtocolVersion, timeoutMillis: Int, callback: ScanCallback) {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        val scanner = manager?.adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null) {
            callback.onError(JustinException(407))
            return
        }
        this.leScanner = scanner
        this.callback = callback
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(protocolVersion.serviceUuid())).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        handler.postDelayed(timeout, timeoutMillis.toLong())
        scanner.startScan(listOf(filter), settings, scanCallback)
    }

    /**
     * Stops the scan; nothing more is reported.
     */
    fun stop() {
        finish()
    }

    // Ends the scan once and hands back the callback to report to, or null if already ended.
    private fun finish(): ScanCallback? {
        handler.removeCallbacks(timeout)
        leScanner?.stopScan(scanCallback)
        leScanner = null
        return callback.also { callback = null }
    }
}
