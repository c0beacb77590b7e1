package com.oblevex.justin.obscured

import java.util.Collections
import java.util.EnumSet

/**
 * Process-wide state of each [Backend]: whether the app lets it open doors (enabled) and whether
 * an opening over it is in progress (running). Both start false.
 */
object RunningBackends {

    private val running: MutableSet<Backend> = Collections.synchronizedSet(EnumSet.noneOf(Backend::class.java))
    private val enabled: MutableSet<Backend> = Collections.synchronizedSet(EnumSet.noneOf(Backend::class.java))

    fun isRunning(backend: Backend): Boolean = backend in running

    fun setRunning(backend: Backend, running: Boolean) {
        if (running) this.running.add(backend) else this.running.remove(backend)
    }

    fun isEnabled(backend: Backend): Boolean = backend in enabled

    fun setEnabled(backend: Backend, enabled: Boolean) {
        if (enabled) this.enabled.add(backend) else this.enabled.remove(backend)
    }
}
