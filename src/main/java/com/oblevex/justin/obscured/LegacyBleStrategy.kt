package com.oblevex.justin.obscured

import android.content.Context
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.ble.internal.BleServiceEventManager
import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * The strategy for legacy locks: gets the key, connects through [JustinBleService] and, once the
 * lock's services are there (ACTION_GATT_CONNECTED), runs the exchange of [BleAccessProcess] with
 * that key. It listens to the service's events for its whole life and passes them on while a
 * connection is under way.
 */
internal class LegacyBleStrategy(
    private val context: Context,
    private val justinBleService: JustinBleService,
    private var device: JustinBluetoothDevice
) : BleStrategy {

    private val logger = LogWriterFactory.getLogger(LegacyBleStrategy::class.java)
    private var callback: ConnectionCallback? = null
    private var pendingKey: DigitalKey? = null

    private val process = BleAccessProcess(
        context,
        justinBleService,
        object : ProcessCallback {
            override fun onSuccess(opResultReportData: AuditTrailPacket) {
                val callback = finish() ?: return
                callback.onSuccess(opResultReportData)
            }

            override fun onError(error: JustinException, digitalKey: DigitalKey?) {
                val callback = finish() ?: return
                callback.onFailure(error, digitalKey)
            }
        },
        JustinProcessStatus()
    )

    private val listener = object : BleEventListener {
        override fun onEvent(action: String, data: String?) {
            if (callback == null) {
                return
            }
            process.onBleAction(action, data)
            // The lock is ready once its services are known: the exchange starts with the key.
            if (action == JustinBleService.ACTION_GATT_CONNECTED && callback != null) {
                pendingKey?.let {
                    pendingKey = null
                    process.setDigitalKey(it)
                }
            }
        }
    }

    init {
        BleServiceEventManager.addListener(listener)
    }

    override fun connect(digitalKey: DigitalKey?, attempts: Int, callback: ConnectionCallback) {
        // On a retry the callback hands back the key of the failed attempt.
        val key = callback.retrieveKey(DigitalKeyRetrieveParams(null)) ?: return
        this.callback = callback
        pendingKey = key
        for (attempt in 1..attempts) {
            if (justinBleService.connect(device.address)) {
                return
            }
            logger.warn("Connection attempt $attempt to ${device.address} failed")
        }
        finish()?.onFailure(JustinException(406), key)
    }

    override fun updateDevice(device: JustinBluetoothDevice) {
        this.device = device
    }

    override fun release() {
        finish()
        process.onReset()
        justinBleService.disconnect()
    }

    // Ends the connection's run once: hands back the callback to report to, or null when it has
    // already ended.
    private fun finish(): ConnectionCallback? {
        pendingKey = null
        return callback.also { callback = null }
    }
}
