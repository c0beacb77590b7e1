package com.oblevex.justin.obscured

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager

/**
 * What the phone offers for opening doors over Bluetooth.
 */
object BluetoothHelper {

    /** True when the phone has Bluetooth LE and a Bluetooth adapter (on or off). */
    fun isBluetoothLeSupported(context: Context): Boolean {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && manager?.adapter != null
    }
}
