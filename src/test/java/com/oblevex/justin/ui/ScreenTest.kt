package com.oblevex.justin.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import cloud.CloudService
import com.oblevex.justin.SaltoBaseApplication
import com.oblevex.justin.models.Environment
import com.squareup.picasso.PicassoProvider
import keystore.SoftwareKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask

/**
 * Screens of the app as the manifest's application starts them: background work of AsyncTasks
 * runs when the test says, started activities are taken from the recorded intents, and the cloud
 * stand-in runs where a test asks for it.
 */
abstract class ScreenTest {
    protected val app = RuntimeEnvironment.getApplication() as SaltoBaseApplication
    protected val env: Environment get() = app.component.environment
    protected val prefs get() = env.prefUtils()
    private var cloudService: CloudService? = null

    /** Background work of the screens' AsyncTasks, run by [runBackground]. */
    private val background = mutableListOf<Runnable>()

    @Before
    fun setUpScreens() {
        SoftwareKeyStoreProvider.install()
        // Robolectric creates none of the manifest's providers; Picasso's gives Picasso its context.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        ShadowPausedAsyncTask.overrideExecutor { background.add(it) }
    }

    @After
    fun tearDownScreens() {
        ShadowPausedAsyncTask.reset()
        cloudService?.stop()
    }

    protected fun startCloud(): CloudService = CloudService.start(app).also { cloudService = it }

    /** Registers [PHONE] with the stand-in and stores its credential, as the registration screens do. */
    protected fun signIn(cloud: CloudService) {
        assertNull(env.networkManager().registerDevice(app, PHONE))
        env.storageManager().storeCredentials(env.networkManager().activateDevice(app, cloud.lastCode(PHONE)!!)!!.credentialOptional!!)
        prefs.setPhoneVerified(app, true)
    }

    /** Runs the queued background work, each followed by the main looper, until none is left. */
    protected fun runBackground() {
        do {
            background.removeFirstOrNull()?.run()
            shadowOf(Looper.getMainLooper()).idle()
        } while (background.isNotEmpty())
    }

    /** Runs the main looper (where the service client's answers arrive) until [done] holds. */
    protected fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            runBackground()
        }
    }

    /** The activity started last, or null; older ones are dropped. */
    protected fun started(): Intent? = shadowOf(app).nextStartedActivity.also { shadowOf(app).clearNextStartedActivities() }

    /** The activity started last, which must be of [type]. */
    protected fun expectStarted(type: Class<out Activity>): Intent {
        val intent = started()
        assertEquals(type.name, intent?.component?.className)
        return intent!!
    }

    /** Creates, starts and resumes the activity [intent] names, with its background work done. */
    @Suppress("UNCHECKED_CAST")
    protected fun <T : Activity> launch(intent: Intent): T {
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get().also { runBackground() }
    }

    companion object {
        const val PHONE = "+34600111222"
    }
}
