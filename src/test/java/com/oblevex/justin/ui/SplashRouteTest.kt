/*
 * Robolectric tests for the app's start: the manifest's application class, and where the
 * launcher's splash sends the user once its wait ends. splash builds the activity, runs its
 * background work and asserts that nothing has started yet. routeAfterSplash then advances the
 * main looper's clock and returns the intent the finishing splash started. Tests set preferences
 * first, such as verified phone, rooting state or a deleted keystore entry, then follow the routed
 * intents screen by screen.
 */
package com.oblevex.justin.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import com.oblevex.justin.R
import com.oblevex.justin.SaltoProductionApplication
import com.oblevex.justin.models.device.Device.OperatingSystemRootingState
import com.oblevex.justin.obscured.KeyConstants
import com.oblevex.justin.ui.tutorials.startup.InitialTutorialActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import java.security.KeyStore
import java.time.Duration

/**
 * The application named in the manifest starts with its environment, and the launcher's splash
 * routes after its wait: a first run to the tutorial, a completed tutorial to phone
 * verification, a verified phone to the list with its deep link stored, a keystore reset to
 * the reset notices; a rooted device is warned first. The splash measures its wait with
 * Guava's Stopwatch, whose clock is Android's here, as on a device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.google.common.base"])
class SplashRouteTest : ScreenTest() {

    /** Starts the launcher's splash and its background work (root detection, device info). */
    private fun splash(intent: Intent? = null): SplashScreenActivity {
        // A null intent builds the splash the way the launcher starts it. The deep-link test
        // passes its own intent instead.
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, intent).setup().get()
        runBackground()
        // Asserting nothing was started before the clock moves shows the routing waits on the
        // splash's delay, not on setup.
        assertNull("routed before the splash wait", started())
        return splash
    }

    private fun routeAfterSplash(intent: Intent? = null): Intent {
        val splash = splash(intent)
        // Advances simulated time by 1500 ms, which in each test here is enough for the delayed
        // routing to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue(splash.isFinishing)
        return started()!!
    }

    @Test
    fun firstRunRoutesToTheTutorialAndACompletedTutorialToPhoneVerification() {
        assertTrue(app is SaltoProductionApplication)
        val next = routeAfterSplash()
        assertEquals(InitialTutorialActivity::class.java.name, next.component?.className)
        // The first splash clears the first-run flag as it routes to the tutorial.
        assertFalse(prefs.isFirstRun(app))
        val tutorial = launch<InitialTutorialActivity>(next)
        assertNotNull("first slide shown", tutorial.findViewById(R.id.tutorial_text))

        prefs.setRegisterTutorialCompleted(app, true)
        // A second splash in the same test, now past first run with the tutorial completed, routes
        // to phone verification.
        assertEquals(VerifyPhoneActivity::class.java.name, routeAfterSplash().component?.className)
    }

    @Test
    fun verifiedPhoneRoutesToTheListWithItsDeepLinkStored() {
        prefs.setPhoneVerified(app, true)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.justin_scheme) + "://" +
            app.getString(R.string.justin_host_unlock) + "?installationId=hotel-mirador"))
        // single() fails unless exactly one activity resolves the link, and that activity must be
        // the splash.
        assertEquals(SplashScreenActivity::class.java.name,
            app.packageManager.queryIntentActivities(link, 0).single().activityInfo.name)

        assertEquals(InstallationListActivity::class.java.name, routeAfterSplash(link).component?.className)
        assertEquals("hotel-mirador", prefs.getLastSelectedInstallationId(app))
        assertTrue(prefs.isOpenDeepLink(app))
    }

    @Test
    fun rootedDeviceIsWarnedExitFinishesAndAcceptContinuesFromThenOn() {
        // The "test-keys" build tag makes the device count as rooted, so the splash shows its
        // warning.
        ShadowBuild.setTags("test-keys")
        val declined = splash()
        // The negative button declines. After the wait the splash finishes without starting
        // anything and stores the declined state.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue(declined.isFinishing)
        assertNull(started())
        assertEquals(OperatingSystemRootingState.ROOTED_AND_DECLINED, prefs.getRootingState(app))

        // A declined state does not stop the warning, so the next start shows it again.
        splash()
        val warning = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue("warned again", warning.isShowing)
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        expectStarted(InitialTutorialActivity::class.java)
        assertEquals(OperatingSystemRootingState.ROOTED_AND_ACCEPTED, prefs.getRootingState(app))

        // Clearing the recorded dialogs makes any dialog seen below a new one.
        ShadowAlertDialog.reset()
        routeAfterSplash()
        // Once accepted, later starts route without any warning.
        assertNull("accepted once", ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun aLostKeystoreKeyLeadsThroughTheResetNoticesBackToTheList() {
        val cloud = startCloud()
        signIn(cloud)
        prefs.setGdprAccepted(app)
        prefs.setCookiesPolicyAccepted(app)
        // The keystore must be loaded, here with no parameter, before the app's entry can be
        // deleted by its alias.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(KeyConstants.getKeystoreAlias())

        // The list's start checks the keystore canary and starts the app again from its launcher.
        val list = launch<InstallationListActivity>(routeAfterSplash())
        waitFor { env.storageManager().getInstallationsAndKeys()!!.all { it.key != null } } // fetched in the background
        assertTrue(list.isFinishing)
        assertTrue(prefs.isKeystoreReset(app))
        // The list restarted the splash. With the reset flag stored, the splash now routes to the
        // pre-reset notice.
        val notice = launch<PreResetNoticeActivity>(routeAfterSplash(expectStarted(SplashScreenActivity::class.java)))
        notice.findViewById<View>(R.id.resetNextButton).performClick()
        expectStarted(VerifyPhoneActivity::class.java)

        // Registering again: the number, then the SMS code in the activation screen.
        assertNull(env.networkManager().registerDevice(app, PHONE))
        val code = cloud.lastCode(PHONE)!!
        // The six-digit code is split across the two activation fields: for 123456, "123" and
        // "456".
        launch<ActivationCodeActivity>(Intent(app, ActivationCodeActivity::class.java).putExtra("phoneNumber", PHONE)
            .putExtra("activationFieldOne", code.take(3)).putExtra("activationFieldTwo", code.drop(3)))
        val done = launch<PostResetNoticeActivity>(expectStarted(PostResetNoticeActivity::class.java))
        // Activating during a reset leads to the post-reset notice, and the flag stays set until
        // its button is pressed.
        assertTrue(prefs.isKeystoreReset(app))
        done.findViewById<View>(R.id.resetNextButton).performClick()
        assertFalse(prefs.isKeystoreReset(app))
        val again = launch<InstallationListActivity>(expectStarted(InstallationListActivity::class.java))
        // The new keystore entry from re-registration keeps the list open this time.
        assertFalse("canary intact", again.isFinishing)
    }
}
