package com.oblevex.justin.obscured

import android.content.Context
import com.oblevex.justin.fcm.model.Notification
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Base of the handlers that turn a push message into what the user sees. Each handler logs under
 * its own class.
 */
abstract class NotificationHandler {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    abstract fun showNotification(context: Context, notification: Notification)

    fun log(): Logger = logger
}
