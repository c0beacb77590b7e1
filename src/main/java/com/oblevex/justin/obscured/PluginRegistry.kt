/*
 * Collects every ServiceLoader-registered PluginProvider into a list and forwards throwables to
 * the current thread's uncaught-exception handler.
 */
package com.oblevex.justin.obscured

import java.util.ServiceLoader

val providers : Collection<PluginProvider> = ServiceLoader.load(PluginProvider::class.java, PluginProvider::class.java.classLoader).iterator().asSequence().toList()

fun dispatchUncaught(e : Throwable) {
    with(Thread.currentThread()) {
        uncaughtExceptionHandler.uncaughtException(this, e)
    }
}
