/*
 * Logging contract with warn, error, info and debug levels, where error and info can also take a
 * throwable.
 */
package com.oblevex.justin.obscured

internal interface LogWriter {

    fun warn(message: String)

    fun error(message: String, throwable: Throwable)

    fun error(message: String)

    fun info(message: String, throwable: Throwable)

    fun info(message: String)

    fun debug(message: String)
}
