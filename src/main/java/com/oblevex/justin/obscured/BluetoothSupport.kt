package com.oblevex.justin.obscured

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager

/**
 * What the device offers for a BLE opening.
 */
internal object BluetoothSupport {

    /**
     * Whether the device has Bluetooth LE.
     */
    fun hasBluetooth(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    /**
     * Whether the device has a Bluetooth adapter and it is switched on.
     */
    @Suppress("DEPRECATION")
    fun isBluetoothEnabled(): Boolean = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
}
