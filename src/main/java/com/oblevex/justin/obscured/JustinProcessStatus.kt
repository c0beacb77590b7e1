package com.oblevex.justin.obscured

/**
 * The link state a [BleProcess] runs on: whether Bluetooth is on, whether the lock is connected
 * and whether an exchange is under way.
 */
internal class JustinProcessStatus {

    @Volatile
    private var connected = false

    @Volatile
    private var processing = false

    fun isBluetoothReady(): Boolean = BluetoothSupport.isBluetoothEnabled()

    fun setConnected(connected: Boolean) {
        this.connected = connected
    }

    fun setProcessing(processing: Boolean) {
        this.processing = processing
    }
}
