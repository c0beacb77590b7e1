package com.oblevex.justin.obscured

import android.content.Context
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * The strategy for Bluenet locks. The SDK has no Bluenet exchange, so every connection ends with
 * 412 (lock protocol not supported).
 */
internal class BluenetBleStrategy(
    context: Context,
    justinBleService: JustinBleService,
    private var device: JustinBluetoothDevice
) : BleStrategy {

    override fun connect(digitalKey: DigitalKey?, attempts: Int, callback: ConnectionCallback) {
        callback.onFailure(JustinException(412), null)
    }

    override fun updateDevice(device: JustinBluetoothDevice) {
        this.device = device
    }

    override fun release() {}
}
