package com.oblevex.justin.obscured

/**
 * Told when the scan has found a lock and the connection to it begins.
 */
interface DeviceFoundCallback {

    fun onDeviceFound()
}
