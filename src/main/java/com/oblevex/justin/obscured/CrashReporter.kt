package com.oblevex.justin.obscured

import org.slf4j.LoggerFactory

/**
 * The crash-report service's entry point. The service itself is not part of this build: while
 * enabled, reports and the user they belong to are written to the log.
 */
class CrashReporter private constructor() {

    private val logger = LoggerFactory.getLogger(CrashReporter::class.java)

    @Volatile
    private var enabled = false

    @Volatile
    private var user: String? = null

    fun enable(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setUser(user: String) {
        this.user = user
    }

    fun report(throwable: Throwable) {
        if (enabled) {
            logger.error("Crash report for user $user", throwable)
        }
    }

    companion object {
        private val instance = CrashReporter()

        @JvmStatic
        fun getInstance(): CrashReporter = instance
    }
}
