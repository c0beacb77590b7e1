package com.oblevex.justin.fcm

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import cloud.CloudService
import com.google.firebase.messaging.RemoteMessage
import com.oblevex.justin.obscured.CloudTest
import com.oblevex.justin.ui.InstallationListActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The push service as the messaging library calls it: a new token is patched to the service and
 * stored; a message with a title and a body becomes a notification that opens the list.
 */
@RunWith(RobolectricTestRunner::class)
class CustomInstanceIDListenerServiceTest : CloudTest() {

    private fun service() = Robolectric.buildService(CustomInstanceIDListenerService::class.java).create().get()

    private fun message(vararg fields: Pair<String, String>) =
        RemoteMessage(Bundle().apply { fields.forEach { putString(it.first, it.second) } })

    @Test
    fun aNewTokenIsPatchedToTheServiceAndStoredOnlyOnceAccepted() {
        signIn()
        service().onNewToken("token-2")
        assertEquals("token-2", cloud.patches(CloudService.deviceId(PHONE)).single().registrationID)
        assertEquals("token-2", storage.device!!.registrationID)

        cloud.unauthorized = true
        service().onNewToken("token-3")
        assertEquals("token-2", storage.device!!.registrationID)
    }

    @Test
    fun aMessageWithTitleAndBodyPostsANotificationThatOpensTheList() {
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        val service = service()
        // As a push message carries its notification part (gcm.n.*) beside its data.
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Hotel Mirador", "installationid" to "hotel-mirador"))
        assertEquals(0, notifications.size())

        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Hotel Mirador", "gcm.n.body" to "Your key is ready"))
        val notification = notifications.allNotifications.single()
        assertEquals("Hotel Mirador", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your key is ready", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(InstallationListActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}
