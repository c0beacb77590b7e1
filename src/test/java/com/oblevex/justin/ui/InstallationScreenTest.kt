package com.oblevex.justin.ui

import android.app.Activity
import android.content.Intent
import cloud.CloudService
import org.junit.Before
import org.robolectric.Robolectric

/**
 * The list and details screens of the app as the manifest starts it, against the cloud stand-in:
 * a phone registered and activated the way the registration screens do it.
 */
abstract class InstallationScreenTest : ScreenTest() {
    protected val storage get() = env.storageManager()
    protected lateinit var cloud: CloudService

    @Before
    fun startCloudService() {
        cloud = startCloud()
    }

    /** Registers [PHONE] with the SMS code the service sent and keeps the credential; cookies accepted. */
    protected fun register(gdprAccepted: Boolean = true) {
        signIn(cloud)
        if (gdprAccepted) prefs.setGdprAccepted(app)
        prefs.setCookiesPolicyAccepted(app)
    }

    /** Registers and stores the service's installations with their keys, as the list's refresh does. */
    protected fun registerWithKeys() {
        register()
        env.networkManager().getInstallationsAndKeys(false)
    }

    protected fun <A : Activity> start(type: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(type, intent).setup().get()

    /** Runs the screens' pending tasks one by one, each result on the main looper before the next task. */
    protected fun settle() = runBackground()
}
