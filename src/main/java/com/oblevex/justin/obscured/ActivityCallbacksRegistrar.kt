package com.oblevex.justin.obscured

import android.app.Application
import java.util.WeakHashMap

/**
 * Registers activity lifecycle callbacks on an application, at most one of each class:
 * [unregister] removes the callbacks of that class registered before, so that registering anew
 * replaces them.
 */
object ActivityCallbacksRegistrar {

    private val registered =
        WeakHashMap<Application, MutableMap<Class<*>, Application.ActivityLifecycleCallbacks>>()

    @Synchronized
    fun register(application: Application, callbacks: Application.ActivityLifecycleCallbacks) {
        application.registerActivityLifecycleCallbacks(callbacks)
        registered.getOrPut(application) { HashMap() }[callbacks.javaClass] = callbacks
    }

    @Synchronized
    fun unregister(application: Application, callbacks: Application.ActivityLifecycleCallbacks) {
        registered[application]?.remove(callbacks.javaClass)?.let {
            application.unregisterActivityLifecycleCallbacks(it)
        }
    }
}
