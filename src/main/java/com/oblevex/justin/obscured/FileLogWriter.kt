package com.oblevex.justin.obscured

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The log file writer: appends each line to the app's log file (the one LogSender shares) on a
 * single background thread, so logging never waits for the disk. Lines written before
 * [LoggingInitializer.init] sets the file are dropped.
 */
internal class FileLogWriter(owner: Class<*>) : LogWriter {

    private val tag = owner.simpleName

    override fun warn(message: String) = write("W", message, null)

    override fun error(message: String, throwable: Throwable) = write("E", message, throwable)

    override fun error(message: String) = write("E", message, null)

    override fun info(message: String, throwable: Throwable) = write("I", message, throwable)

    override fun info(message: String) = write("I", message, null)

    override fun debug(message: String) = write("D", message, null)

    private fun write(level: String, message: String, throwable: Throwable?) {
        val target = file ?: return
        val time = Date()
        executor.execute {
            val line = StringBuilder()
                .append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(time))
                .append(' ').append(level).append('/').append(tag).append(": ").append(message)
            if (throwable != null) {
                val trace = StringWriter()
                throwable.printStackTrace(PrintWriter(trace))
                line.append('\n').append(trace)
            }
            target.appendText(line.append('\n').toString())
        }
    }

    companion object {
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()

        /** The app's log file; null until logging is initialised. */
        @Volatile
        var file: File? = null
    }
}
