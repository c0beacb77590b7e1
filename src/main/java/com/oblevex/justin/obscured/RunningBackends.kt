package com.oblevex.justin.obscured

import java.util.concurrent.ConcurrentHashMap

/**
 * The one process-wide store of the [Backend]s' state, shared by every caller on any thread:
 * - running: an opening is under way on that backend. A BLE opening sets BLE running while it
 *   lasts ([BleUnlocker]), and the HCE service turns a reader away meanwhile; the HCE service sets
 *   HCE running while a reader talks to it.
 * - enabled: the backend is switched on and may be used (the HCE service answers a reader only
 *   while HCE is enabled).
 *
 * Both start false for every backend in a new process.
 */
object RunningBackends {

    private val running = ConcurrentHashMap<Backend, Boolean>()
    private val enabled = ConcurrentHashMap<Backend, Boolean>()

    fun isRunning(backend: Backend): Boolean = running[backend] ?: false

    fun setRunning(backend: Backend, running: Boolean) {
        this.running[backend] = running
    }

    fun isEnabled(backend: Backend): Boolean = enabled[backend] ?: false

    fun setEnabled(backend: Backend, enabled: Boolean) {
        this.enabled[backend] = enabled
    }
}

