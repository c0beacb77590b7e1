package com.oblevex.justin.obscured

/**
 * How the SDK talks to one kind of lock ([BleStrategyRegistry] picks one per protocol).
 */
interface BleStrategy {

    /**
     * Connects to the current device and opens it with the key [callback] hands over (on a retry,
     * [digitalKey] is the key of the failed attempt), trying to connect up to [attempts] times.
     * The outcome goes to [callback].
     */
    fun connect(digitalKey: DigitalKey?, attempts: Int, callback: ConnectionCallback)

    /**
     * Points the strategy at the lock the scan found last.
     */
    fun updateDevice(device: JustinBluetoothDevice)

    /**
     * Ends whatever the strategy has under way; nothing more is reported.
     */
    fun release()
}
