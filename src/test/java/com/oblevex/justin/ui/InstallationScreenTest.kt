package com.oblevex.justin.ui

import android.app.Activity
import android.os.Looper
import cloud.CloudService
import com.oblevex.justin.SaltoBaseApplication
import com.oblevex.justin.models.Environment
import com.squareup.picasso.PicassoProvider
import keystore.SoftwareKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask

/**
 * The list and details screens of the app as the manifest starts it, against the cloud stand-in:
 * a phone registered and activated the way the registration screens do it.
 */
abstract class InstallationScreenTest {
    protected val app = RuntimeEnvironment.getApplication()
    protected val env: Environment by lazy { (app as SaltoBaseApplication).component.environment }
    protected val prefs get() = env.prefUtils()
    protected val storage get() = env.storageManager()
    protected lateinit var cloud: CloudService

    /** The screens' AsyncTasks, run in the order a device would when the test says ([settle]). */
    private val background = mutableListOf<Runnable>()

    @Before
    fun startCloud() {
        SoftwareKeyStoreProvider.install()
        // Android creates the manifest's providers at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        ShadowPausedAsyncTask.overrideExecutor { background.add(it) }
        cloud = CloudService.start(app)
    }

    @After
    fun stopCloud() {
        ShadowPausedAsyncTask.reset()
        cloud.stop()
    }

    /** Registers [PHONE] with the SMS code the service sent and keeps the credential; cookies accepted. */
    protected fun register(gdprAccepted: Boolean = true) {
        assertNull(env.networkManager().registerDevice(app, PHONE))
        assertTrue(storage.storeCredentials(env.networkManager().activateDevice(app, cloud.lastCode(PHONE)!!)!!.credentialOptional!!))
        prefs.setPhoneVerified(app, true)
        if (gdprAccepted) prefs.setGdprAccepted(app)
        prefs.setCookiesPolicyAccepted(app)
    }

    /** Registers and stores the service's installations with their keys, as the list's refresh does. */
    protected fun registerWithKeys() {
        register()
        env.networkManager().getInstallationsAndKeys(false)
    }

    protected fun <A : Activity> start(type: Class<A>, intent: android.content.Intent? = null): A =
        Robolectric.buildActivity(type, intent).setup().get()

    /** Runs the screens' pending tasks one by one, each result on the main looper before the next task. */
    protected fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        while (background.isNotEmpty()) {
            background.removeAt(0).run()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Settles, then runs the main looper (where background results arrive) until [done] holds. */
    protected fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        settle()
        while (!done()) {
            assertTrue("timed out: ${storage.getInstallationsAndKeys()?.map { it.name + "/" + it.keyDownloadStatus }}", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            settle()
        }
    }

    companion object {
        const val PHONE = "+34600111222"
    }
}
