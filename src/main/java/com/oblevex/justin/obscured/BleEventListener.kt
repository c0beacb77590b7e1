package com.oblevex.justin.obscured

/**
 * Hears the GATT events that [com.oblevex.justinmobile.sdk.ble.JustinBleService] broadcasts,
 * through [com.oblevex.justinmobile.sdk.ble.internal.BleServiceEventManager]: the action name
 * and, for data, its hex text.
 */
interface BleEventListener {

    fun onEvent(action: String, data: String?)
}
