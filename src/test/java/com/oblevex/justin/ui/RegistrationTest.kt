/*
 * Walks the registration flow through the real screens under Robolectric, with a CloudService
 * started for each test: the tutorial, the cookies dialog, VerifyPhoneActivity and
 * ActivationCodeActivity. AsyncTasks here run their work inline as soon as they are executed, so
 * idling the main looper delivers each result; setUp installs that executor and starts the
 * service, and tearDown undoes both. Helpers click buttons by label, build screens and type in a
 * number, and tests then check preferences, toasts, dialogs, the next activity and the codes the
 * service recorded.
 */
package com.oblevex.justin.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import cloud.CloudService
import com.oblevex.justin.R
import com.oblevex.justin.SaltoBaseApplication
import com.oblevex.justin.obscured.CountriesXmlParser.CountryEntry
import com.oblevex.justin.ui.tutorials.startup.InitialTutorialActivity
import com.oblevex.justin.ui.views.CookiesDialog
import keystore.SoftwareKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import com.rey.material.app.Dialog as MaterialDialog

/**
 * Registration through the real screens against the cloud stand-in: the tutorial, the cookies
 * consent, the phone number (country, prefix, checks, confirmation, the service's answers) and the
 * activation code (sign-in, wrong code, one resend after the countdown).
 */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val env get() = (app as SaltoBaseApplication).component.environment
    private val prefs get() = env.prefUtils()
    private lateinit var cloud: CloudService

    @Before
    fun setUp() {
        // The screens' credential handling needs a keystore provider, so this one is installed
        // first.
        SoftwareKeyStoreProvider.install()
        // The screens' AsyncTasks run their work where they are started, their results on the looper.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // A static flag, so it would carry over between tests in one process; each test starts
        // from false.
        CookiesDialog.isShowing = false
        cloud = CloudService.start(app)
    }

    @After
    fun tearDown() {
        // Puts back the default AsyncTask executor for later test classes.
        ShadowPausedAsyncTask.reset()
        cloud.stop()
    }

    /**
     * Runs the tasks due now; delayed ones wait for the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(activity: Activity, text: String) {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // Text matches can include views that aren't buttons, so only Buttons are kept, and
        // single() fails unless exactly one has the label.
        found.single { it is Button }.performClick()
        idle()
    }

    /**
     * Null when nothing was started; each call consumes the intent it returns.
     */
    private fun started(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

    private fun verifyPhone(): VerifyPhoneActivity =
        Robolectric.buildActivity(VerifyPhoneActivity::class.java).setup().get().also { idle() }

    /** Types [prefix] and [number], presses continue and confirms the dialog that shows them. */
    private fun register(screen: VerifyPhoneActivity, prefix: String, number: String) {
        screen.txtPhonePrefix.setText(prefix)
        screen.txtPhoneNumber.setText(number)
        screen.mContinueButton.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        // The confirmation must show prefix and number joined, for example "+34600111222".
        assertTrue(dialog.findViewById<TextView>(R.id.dialogMessage).text.contains("$prefix$number"))
        // The positive action confirms the number and starts the registration request.
        dialog.findViewById<View>(MaterialDialog.ACTION_POSITIVE).performClick()
        idle()
    }

    /**
     * With both flags stored, the phone screen shows neither the tutorial nor the cookies dialog.
     */
    private fun signedUp() {
        prefs.setRegisterTutorialCompleted(app, true)
        prefs.setCookiesPolicyAccepted(app)
    }

    @Test
    fun tutorialDoneStoresItsFlagAndOpensPhoneVerification() {
        val tutorial = Robolectric.buildActivity(InitialTutorialActivity::class.java).setup().get()
        idle()
        click(tutorial, "Next")
        // Next only turns the page; the flag is stored by Done.
        assertFalse(prefs.isRegisterTutorialCompleted(app))
        click(tutorial, "Done")
        assertTrue(prefs.isRegisterTutorialCompleted(app))
        val next = shadowOf(tutorial).nextStartedActivity
        assertEquals(VerifyPhoneActivity::class.java.name, next.component?.className)
        assertTrue(tutorial.isFinishing)
        // Phone verification reads the flag and doesn't show the tutorial again.
        val verify = Robolectric.buildActivity(VerifyPhoneActivity::class.java, next).setup().get()
        // Drains every started intent until null and checks that none is the tutorial.
        assertFalse(generateSequence { shadowOf(verify).nextStartedActivity }.any { it.component?.className == InitialTutorialActivity::class.java.name })
    }

    @Test
    fun cookiesAreAcceptedOrRejectedWithTheAnalyticsChoice() {
        prefs.setRegisterTutorialCompleted(app, true)
        fun shown(screen: VerifyPhoneActivity) =
            screen.supportFragmentManager.findFragmentByTag("CookiesDialog") as CookiesDialog?

        val first = verifyPhone()
        // Accepting everything stores the policy and turns analytics on.
        shown(first)!!.positiveButton.performClick()
        idle()
        assertTrue(prefs.isCookiesPolicyAccepted(app))
        assertTrue(prefs.isAnalyticsEnabled(app))
        assertNull("dismissed", shown(first))
        // Then the screen asks for notifications.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(first).lastRequestedPermission.requestedPermissions.single())

        // Analytics is switched on first, so the rejection is seen to turn it off.
        prefs.clear(app)
        prefs.setRegisterTutorialCompleted(app, true)
        prefs.setAnalyticsEnabled(app, true)
        val second = verifyPhone()
        val dialog = shown(second)!!
        // The first negative press only switches the dialog to its configuration view.
        dialog.negativeButton.performClick()
        assertEquals(app.getString(R.string.configure_cookies), dialog.titleView.text.toString())
        assertEquals(app.getString(R.string.legal_analytics_toggle), dialog.descriptionView.text.toString())
        assertFalse("configuring stores nothing", prefs.isCookiesPolicyAccepted(app))
        // In that view the negative button stores the policy with analytics off.
        dialog.negativeButton.performClick()
        idle()
        assertTrue(prefs.isCookiesPolicyAccepted(app))
        assertFalse(prefs.isAnalyticsEnabled(app))
        assertNull(shown(second))
    }

    @Test
    fun aCheckedAndConfirmedNumberIsRegisteredAndTheCodeScreenOpens() {
        signedUp()
        // The screen picks its starting country from the SIM.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("fr")
        val screen = verifyPhone()
        fun country() = (screen.spinner.selectedItem as CountryEntry).code
        assertEquals("the SIM's country", "fr", country())
        assertEquals("+33", screen.txtPhonePrefix.text.toString())

        // A country chosen writes its prefix; a prefix typed chooses its country.
        val adapter = screen.spinner.adapter
        // Finds the position of Spain's entry by code instead of a fixed index.
        screen.spinner.setSelection((0 until adapter.count).first { (adapter.getItem(it) as CountryEntry).code == "es" })
        idle()
        assertEquals("+34", screen.txtPhonePrefix.text.toString())
        screen.txtPhonePrefix.setText("+44")
        idle()
        assertEquals("gb", country())

        val format = app.getString(R.string.verify_activity_invalid_phone_number_format)
        // Both an empty number and a two-digit number are refused with the format toast, and no
        // confirmation dialog opens.
        for (number in listOf("", "12")) {
            screen.txtPhoneNumber.setText(number)
            screen.mContinueButton.performClick()
            idle()
            assertEquals("'$number'", format, ShadowToast.getTextOfLatestToast())
            assertNull(ShadowDialog.getLatestDialog())
            ShadowToast.reset()
        }

        // "+34" and "600111222" together make PHONE, so lastCode(PHONE) is the code this
        // registration sent.
        register(screen, "+34", "600111222")
        assertNotNull("SMS sent", cloud.lastCode(PHONE))
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(ActivationCodeActivity::class.java.name, next.component?.className)
        assertEquals(PHONE, next.getStringExtra("phoneNumber"))
    }

    @Test
    fun floodingAndANumberWithoutKeysShowTheirMessages() {
        signedUp()
        // SMS_LIMIT direct registrations, each without an error, use up the number's SMS allowance
        // before the screen tries.
        repeat(CloudService.SMS_LIMIT) { assertNull(env.networkManager().registerDevice(app, PHONE)) }
        val screen = verifyPhone()
        register(screen, "+34", "600111222")
        // The toast names the service's waiting window in whole minutes.
        assertEquals(
            app.getString(R.string.generic_messaging_flooding_wait_minutes_error_message, CloudService.SMS_WINDOW_MINUTES.toInt()),
            ShadowToast.getTextOfLatestToast()
        )
        // A second number, which the service answers with the alert for a device without digital
        // keys.
        register(screen, "+34", "600333444")
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.verify_activity_device_without_digitalkeys_title), shadowOf(alert).title)
        // Neither answer leads to the code screen.
        assertFalse(generateSequence { shadowOf(screen).nextStartedActivity }.any { it.component?.className == ActivationCodeActivity::class.java.name })
    }

    /**
     * Returns the controller so that a test can drive the lifecycle too.
     */
    private fun codeScreenController() = Robolectric.buildActivity(
        ActivationCodeActivity::class.java,
        Intent(app, ActivationCodeActivity::class.java).putExtra("phoneNumber", PHONE)
    ).setup().also { idle() }

    private fun codeScreen() = codeScreenController().get()

    @Test
    fun theCodeSentSignsInAndAWrongOneIsRefused() {
        signedUp()
        // Sends a code directly, so lastCode holds the code this screen expects.
        assertNull(env.networkManager().registerDevice(app, PHONE))
        val code = cloud.lastCode(PHONE)!!
        val screen = codeScreen()

        // The first three digits are chosen to differ from the code's: "000" unless the code
        // starts with it, then "111", so code "000123" gets "111".
        val wrong = if (code.startsWith("000")) "111" else "000"
        screen.mTxtActivationFieldOne.setText(wrong)
        // Three digits in the first field move the focus to the second one.
        assertTrue("on to the second field", screen.mTxtActivationFieldTwo.hasFocus())
        // Filling the second field sends the code at once.
        screen.mTxtActivationFieldTwo.setText(code.substring(3))
        idle()
        assertEquals(app.getString(R.string.activation_code_activity_invalid_code), ShadowToast.getTextOfLatestToast())
        // A refused code stores no credential and starts nothing.
        assertNull(env.storageManager().loadCredentials())
        assertNull(started(screen))

        // The second field full, the first one completed sends again.
        screen.mTxtActivationFieldOne.setText(code.substring(0, 3))
        idle()
        // A right code stores the credential, marks the phone verified and opens the list.
        assertNotNull(env.storageManager().loadCredentials())
        assertTrue(prefs.isPhoneVerified(app))
        assertEquals(InstallationListActivity::class.java.name, started(screen))
    }

    @Test
    fun theCodeCanBeSentAgainOnceAfterTheCountdown() {
        signedUp()
        val screen = codeScreen()
        val button = screen.mBtnRetry
        val looper = shadowOf(Looper.getMainLooper())
        // One pass a second: 59 seconds to go after the first one.
        repeat(58) { looper.runOneTask() }
        assertFalse(button.isEnabled)
        assertEquals(app.getString(R.string.activation_code_activity_resend_code_time, "00:01"), button.text.toString())
        // Past zero the countdown runs on every pass of the looper, so passes are run one by one.
        repeat(2) { looper.runOneTask() }
        assertTrue(button.isEnabled)
        assertEquals(app.getString(R.string.activation_code_activity_resend_code), button.text.toString())

        // This screen was built without a registration, so no code has been sent yet.
        assertNull(cloud.lastCode(PHONE))
        button.performClick()
        // Five tasks are enough for the request and its result to come back.
        repeat(5) { looper.runOneTask() }
        assertNotNull("SMS sent", cloud.lastCode(PHONE))
        // The button stays disabled after its single resend.
        assertFalse("no second resend", button.isEnabled)
    }

    @Test
    fun aScreenTheSystemClosesStopsItsCountdown() {
        signedUp()
        val controller = codeScreenController()
        val button = controller.get().mBtnRetry
        // Ends the screen the way the system would.
        controller.pause().stop().destroy()
        val shown = button.text.toString()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Three seconds of looper time leave the text unchanged, so the countdown's callbacks were
        // removed.
        assertEquals(shown, button.text.toString())
    }

    @Test
    fun aResendRefusedForFloodingSaysSoAndCanBeTriedAgain() {
        signedUp()
        // Uses up the SMS allowance, so the resend is refused.
        repeat(CloudService.SMS_LIMIT) { assertNull(env.networkManager().registerDevice(app, PHONE)) }
        val screen = codeScreen()
        val looper = shadowOf(Looper.getMainLooper())
        // Sixty passes run the countdown out, enabling the button.
        repeat(60) { looper.runOneTask() }
        screen.mBtnRetry.performClick()
        repeat(5) { looper.runOneTask() }
        assertEquals(
            app.getString(R.string.generic_messaging_flooding_wait_minutes_error_message, CloudService.SMS_WINDOW_MINUTES.toInt()),
            ShadowToast.getTextOfLatestToast()
        )
        // A refused resend leaves the button enabled, so it can be tried again.
        assertTrue("not counted as the resend", screen.mBtnRetry.isEnabled)
    }

    companion object {
        /**
         * The same number the tests register; "+34" and "600111222" typed in make it.
         */
        const val PHONE = "+34600111222"
    }
}
