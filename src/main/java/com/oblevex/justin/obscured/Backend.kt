package com.oblevex.justin.obscured

/**
 * The radios the app opens doors with; one opening runs at a time ([RunningBackends]).
 */
enum class Backend {
    BLE, HCE
}
