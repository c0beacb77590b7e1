/*
 * Keeps at most one BLE strategy per protocol type for the whole process and returns the one that
 * matches the device's isBluenet flag. The first call for a type stores a strategy built with that
 * call's context, service and device. Later calls reuse the stored strategy and only hand it the
 * new device through updateDevice.
 */
package com.oblevex.justin.obscured

import android.content.Context
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import java.util.concurrent.ConcurrentHashMap

object BleStrategyRegistry {

    enum class ProtocolType { LEGACY, BLUENET }

    private val strategies = ConcurrentHashMap<ProtocolType, BleStrategy>()

    fun getStrategy(
        context: Context,
        justinBleService: JustinBleService,
        justinBluetoothDevice: JustinBluetoothDevice,
    ): BleStrategy {
        // Kotlin evaluates the arguments first, so a candidate strategy is constructed on every
        // call, but only the first one stored is kept.
        val selectedStrategy = if (!justinBluetoothDevice.isBluenet) {
            strategies.putIfAbsent(
                ProtocolType.LEGACY,
                LegacyBleStrategy(
                    context,
                    justinBleService,
                    justinBluetoothDevice
                )
            )
            // The value is read back from the map, so the stored instance is returned whether or
            // not this call inserted it.
            strategies[ProtocolType.LEGACY]!!
        } else {
            strategies.putIfAbsent(
                ProtocolType.BLUENET,
                BluenetBleStrategy(
                    context,
                    justinBleService,
                    justinBluetoothDevice
                )
            )
            strategies[ProtocolType.BLUENET]!!
        }
        selectedStrategy.updateDevice(justinBluetoothDevice)
        return selectedStrategy
    }

}
