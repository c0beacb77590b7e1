package com.oblevex.justin.obscured

import org.slf4j.LoggerFactory

/**
 * Hands out the app's [LogWriter]s. Each writes through slf4j and, once a writer type is
 * registered (the application registers [FileLogWriter], the log file), to that writer as well.
 */
internal object LogWriterFactory {

    @Volatile
    private var registered: Class<out LogWriter>? = null

    fun register(type: Class<out LogWriter>) {
        registered = type
    }

    fun getLogger(owner: Class<*>): LogWriter = Writer(owner)

    private class Writer(private val owner: Class<*>) : LogWriter {
        private val slf4j = LoggerFactory.getLogger(owner)

        private var registeredWriter: LogWriter? = null

        // Looked up on use, so loggers made before register() also reach the registered writer.
        private fun extra(): LogWriter? {
            if (registeredWriter == null) {
                registeredWriter = registered?.getConstructor(Class::class.java)?.newInstance(owner)
            }
            return registeredWriter
        }

        override fun warn(message: String) {
            slf4j.warn(message)
            extra()?.warn(message)
        }

        override fun error(message: String, throwable: Throwable) {
            slf4j.error(message, throwable)
            extra()?.error(message, throwable)
        }

        override fun error(message: String) {
            slf4j.error(message)
            extra()?.error(message)
        }

        override fun info(message: String, throwable: Throwable) {
            slf4j.info(message, throwable)
            extra()?.info(message, throwable)
        }

        override fun info(message: String) {
            slf4j.info(message)
            extra()?.info(message)
        }

        override fun debug(message: String) {
            slf4j.debug(message)
            extra()?.debug(message)
        }
    }
}
