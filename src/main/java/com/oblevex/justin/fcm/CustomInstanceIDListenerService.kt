/*
 * Handles Firebase messaging callbacks. A refreshed token is sent to the server, and it is saved
 * on the stored device only after the patch succeeds. Each incoming message becomes a Notification
 * shown by MessageNotificationHandler. The application context must be a SaltoBaseApplication to
 * supply the managers.
 */
package com.oblevex.justin.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.oblevex.justin.SaltoBaseApplication
import com.oblevex.justin.fcm.model.Notification
import com.oblevex.justin.fcm.model.NotificationKeys
import com.oblevex.justin.models.device.DevicePatch
import com.oblevex.justin.obscured.MessageNotificationHandler
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CustomInstanceIDListenerService : FirebaseMessagingService() {

    val logger: Logger = LoggerFactory.getLogger(CustomInstanceIDListenerService::class.java)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        logger.info("Refreshing token fired by onNewToken with token " + token)
        val environment = (applicationContext as SaltoBaseApplication)
            .component
            .environment
        val networkManager = environment.networkManager()
        val storageManager = environment.storageManager()
        // With no stored device there is nothing to update, so the new token is dropped.
        val device = storageManager.device ?: return
        // The patch is sent only when credentials are stored; otherwise the token is not kept
        // locally either.
        if (storageManager.loadCredentials() != null) {
            val patched = networkManager.patchDevice(this, DevicePatch(token))
            // The local registrationID changes only after the server accepts the token, so a
            // failed patch keeps the old one.
            if (patched) {
                device.registrationID = token
                storageManager.storeDevice(device)
                logger.info("FCM token successfully updated")
            }
        }
    }

    /** A message's notification (title, body) with the op, installation and version of its data. */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Keys missing from the data map give null fields.
        val data = message.data
        MessageNotificationHandler().showNotification(applicationContext, Notification(
            message.notification?.title, message.notification?.body,
            data[NotificationKeys.OP], data[NotificationKeys.INSTALLATION_ID], data[NotificationKeys.VERSION]
        ))
    }
}
