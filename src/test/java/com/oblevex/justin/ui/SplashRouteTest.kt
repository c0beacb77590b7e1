package com.oblevex.justin.ui

import android.content.Intent
import android.os.Looper
import com.oblevex.justin.R
import com.oblevex.justin.SaltoBaseApplication
import com.oblevex.justin.SaltoProductionApplication
import com.oblevex.justin.ui.tutorials.startup.InitialTutorialActivity
import keystore.SoftwareKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.time.Duration

/**
 * The application named in the manifest starts with its environment, and the launcher's splash
 * routes after its wait: a first run to the tutorial, which starts; a verified phone to the list.
 */
@RunWith(RobolectricTestRunner::class)
class SplashRouteTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Background work of the splash (root detection, device info), run when the test says. */
    private val background = mutableListOf<Runnable>()

    @Before
    fun setUp() {
        SoftwareKeyStoreProvider.install()
        ShadowPausedAsyncTask.overrideExecutor { background.add(it) }
    }

    @After
    fun tearDown() = ShadowPausedAsyncTask.reset()

    private fun routeAfterSplash(): Intent {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        while (background.isNotEmpty()) background.removeAt(0).run()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull("routed before the splash wait", shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun firstRunRoutesToTheTutorial() {
        assertTrue(app is SaltoProductionApplication)
        val next = routeAfterSplash()
        assertEquals(InitialTutorialActivity::class.java.name, next.component?.className)
        val tutorial = Robolectric.buildActivity(InitialTutorialActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull("first slide shown", tutorial.findViewById(R.id.tutorial_text))
    }

    @Test
    fun verifiedPhoneRoutesToTheList() {
        (app as SaltoBaseApplication).component.environment.prefUtils().setPhoneVerified(app, true)
        assertEquals(InstallationListActivity::class.java.name, routeAfterSplash().component?.className)
    }
}
