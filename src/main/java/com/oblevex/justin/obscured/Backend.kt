package com.oblevex.justin.obscured

/**
 * The ways the SDK reaches a lock: Bluetooth LE ([BLE]) or the phone as an NFC card ([HCE]).
 * Their state is kept in [RunningBackends].
 */
enum class Backend {
    BLE,
    HCE
}
