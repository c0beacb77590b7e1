package com.oblevex.justin.obscured

import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit

/**
 * Asks Firebase Messaging for the phone's push token, given the one stored
 * ([currentRegistrationId]). [execute] waits for it, so it runs off the main thread, and gives
 * null when no token can be had (no FirebaseApp, no Play services, no answer in time).
 */
internal class FcmRegistrationRequest(private val currentRegistrationId: String?) {

    /**
     * The token got ([registrationId]); [isSuccess] when it is a new one, not the one stored.
     */
    class Result(val registrationId: String, val isSuccess: Boolean)

    fun execute(): Result? = try {
        val token = Tasks.await(FirebaseMessaging.getInstance().token, TIMEOUT_SECONDS, TimeUnit.SECONDS)
        Result(token, token != currentRegistrationId)
    } catch (e: Exception) {
        LoggerFactory.getLogger(FcmRegistrationRequest::class.java).warn("No push token: {}", e.toString())
        null
    }

    private companion object {
        const val TIMEOUT_SECONDS = 30L
    }
}
