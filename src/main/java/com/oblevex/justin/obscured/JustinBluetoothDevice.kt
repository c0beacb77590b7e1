package com.oblevex.justin.obscured

import android.bluetooth.le.ScanResult

/**
 * A lock the scan found: its [address], the [name] it advertises, the [pathLoss] of its signal
 * (advertised transmit power minus received strength, in dB; the received strength alone when it
 * advertises no power) and whether it speaks the Bluenet protocol rather than the legacy one.
 */
class JustinBluetoothDevice(
    val address: String,
    val name: String?,
    val pathLoss: Int,
    val isBluenet: Boolean
) {
    internal constructor(result: ScanResult, isBluenet: Boolean) : this(
        result.device.address,
        result.scanRecord?.deviceName,
        (result.scanRecord?.txPowerLevel?.takeIf { it != Int.MIN_VALUE } ?: 0) - result.rssi,
        isBluenet
    )
}
