package com.oblevex.justin.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnTextChanged

import com.google.common.base.Optional
import com.google.common.primitives.Ints
import com.pnikosis.materialishprogress.ProgressWheel
import com.oblevex.justin.R
import com.oblevex.justin.models.SaltoHttpError
import com.oblevex.justin.obscured.Analytics
import android.app.AlertDialog
import com.oblevex.justin.obscured.AppPreferences
import com.oblevex.justin.obscured.KeyManager
import com.oblevex.justin.obscured.KeyboardUtils
import com.oblevex.justin.obscured.LoggingInitializer
import com.oblevex.justin.obscured.RequestCodeTask

import java.util.Locale

/**
 * This activity collects the activation code received by the user.
 *
 */
class ActivationCodeActivity : BaseActivity(false, false) {

    companion object {
        // Defaults.
        private val DEFAULT_CODE_FIELD_LENGTH = 3
        /**
         * This counts every send, including the one made before this screen opened, because
         * smsSentCount starts at 1. That leaves one resend.
         */
        private val DEFAULT_SEND_CODE_RETRY_COUNT = 2

        /** The time in seconds that we wait until we allow resending a SMS */
        private val DEFAULT_FIRST_RESEND_INTERVAL = 60
        private val DEFAULT_RESEND_INTERVAL = 120

        /** The handler interval. */
        private val DEFAULT_HANDLER_INTERVAL = 1 * 1000
    }

    /**
     * WAITING counts down to zero, then moves to READY if sends remain and to LIMIT otherwise. A
     * successful resend from READY goes back to WAITING or on to LIMIT.
     */
    private enum class RetryState {
        /** Waiting until the 'Resend Code' button gets enabled, after sending a SMS. */
        SMS_RETRY_WAITING,
        /** Waiting for the user to click on the 'Resend Code' button. We'll allow to send more SMS unless we reached the limit. */
        SMS_RETRY_READY,
        /** The SMS limit has been reached. */
        SMS_LIMIT
    }

    // Local variables.
    /** A flag to know a request is in progress. */
    private var verifying: Boolean = false
    /** A flag to know we already finished with the validation process. */
    private var finished: Boolean = false
    /** The phone number to be verified. */
    private var phoneNumber: String? = null
    /** The maximum amount of SMS sends. */
    private val maxSmsSends = DEFAULT_SEND_CODE_RETRY_COUNT
    /** The amount of time to wait before enabling resending the SMS for the first time. */
    private val initialRetryWaitSeconds = DEFAULT_FIRST_RESEND_INTERVAL
    /** The amount of time to wait before enabling resending the SMS after the first time. */
    private val retryWaitSeconds = DEFAULT_RESEND_INTERVAL
    /** The length of the two fields. */
    private val codeFieldLength = DEFAULT_CODE_FIELD_LENGTH
    /** The handler for periodic tasks. */
    private val handler = Handler()
    /** The handler interval. */
    private val tickInterval = DEFAULT_HANDLER_INTERVAL
    /** The remaining seconds before re-enabling the "Re-send code" button. */
    private var secondsRemaining = initialRetryWaitSeconds
    /** The current state of the retry logic. */
    private var retryState = RetryState.SMS_RETRY_WAITING
        set(value) {
            field = value
            logger.info("Changing state to: ${value.name}")
        }
    /** The quantity of SMS sent. */
    private var smsSentCount = 1
    /** Flag for allowing going back with the home button or not. */
    private var homeButtonEnabled = true

    // Button.
    @BindView(R.id.AC_btn_retry) lateinit var mBtnRetry: Button

    // Input fields.
    @BindView(R.id.AC_txt_activation_field_1) lateinit var mTxtActivationFieldOne: EditText
    @BindView(R.id.AC_txt_activation_field_2) lateinit var mTxtActivationFieldTwo: EditText

    // Network progress wheel.
    @BindView(R.id.AC_progress_wheel) lateinit var mProgressView: ProgressWheel
    @BindView(R.id.AC_icon) lateinit var mIconView: ImageView

    /** Stores the flag and updates the action bar's home button with it. */
    fun enableHomeButton(enabled: Boolean) {
        homeButtonEnabled = enabled
        supportActionBar?.setDisplayHomeAsUpEnabled(homeButtonEnabled)
    }

    // Event handlers.
    fun submitActivationCode() {
        // Hide keyboard.
        KeyboardUtils.hideKeyboard(currentFocus)
        // Validate fields.
        if (!validateFields()) {
            // Show alert.
            AlertDialog.Builder(this).setTitle(R.string.activation_code_activity_dialog_warning).setMessage(getString(R.string.activation_code_activity_validation_alert)).setIcon(R.drawable.ic_dialog_alert_holo_light).setPositiveButton(R.string.generic_ok, null).show()
        } else {
            // Send activation code.
            val activationCodeTask = object : AsyncTask<String, Void, Optional<String>>() {
                // Returns absent only when a valid credential was received and stored. Every other
                // outcome, including an exception, returns the message to toast.
                override fun doInBackground(vararg params: String): Optional<String> {
                    var toastMessage = getString(R.string.activation_code_activity_error_activating)
                    try {
                        // Send request.
                        val activationCode = String.format("%s%s", params[0], params[1])
                        val response = networkManager.activateDevice(this@ActivationCodeActivity, activationCode)

                        // Process response.
                        val credential = response?.credentialOptional
                        if (credential != null && credential.isValid()) {
                            if (storageManager.storeCredentials(credential)) {
                                return Optional.absent()
                            }
                        } else if (response != null && !response.isValid) {
                            // A present but invalid response switches to the invalid-code message.
                            // A valid credential that fails to store keeps the generic one.
                            toastMessage = getString(R.string.activation_code_activity_invalid_code)
                            Analytics.track(Analytics.AnalyticsCategory.VALIDATION, Analytics.Action.VALIDATION_ERROR_INVALID_CREDENTIAL, prefUtils.getUniqueIdentifier(this@ActivationCodeActivity)!!)
                        }
                    } catch (e: Exception) {
                        Analytics.track(Analytics.AnalyticsCategory.VALIDATION, Analytics.Action.VALIDATION_FAILURE, prefUtils.getUniqueIdentifier(this@ActivationCodeActivity)!!)
                        logger.error(e.message)
                    }

                    return Optional.of(toastMessage)
                }

                // Setting verifying stops the countdown's READY branch from re-enabling the retry
                // button while the request runs.
                override fun onPreExecute() {
                    super.onPreExecute()

                    // Change state.
                    mBtnRetry.setEnabled(false)
                    verifying = true

                    // Show loading icon.
                    mProgressView.setVisibility(View.VISIBLE)
                    mIconView.setAlpha(0.2f)
                }

                override fun onPostExecute(toastMsg: Optional<String>) {
                    super.onPostExecute(toastMsg)

                    if (!toastMsg.isPresent()) {
                        prefUtils.setPhoneVerified(this@ActivationCodeActivity, true)
                        Analytics.track(Analytics.AnalyticsCategory.VALIDATION, Analytics.Action.VALIDATION_SUCCESS, prefUtils.getUniqueIdentifier(this@ActivationCodeActivity)!!)

                        // Stop the send verification code loop.
                        handler.removeCallbacks(countdownRunnable)

                        if (prefUtils.isKeystoreReset(this@ActivationCodeActivity)) {
                            // Clearing the task leaves the next screen as the only one, so back
                            // cannot return to code entry.
                            startActivity(Intent(this@ActivationCodeActivity, PostResetNoticeActivity::class.java)
                                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        } else {
                            startActivity(Intent(this@ActivationCodeActivity, InstallationListActivity::class.java)
                                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }

                        // This also stops any countdown pass that was already queued.
                        finished = true
                    } else {
                        Analytics.track(Analytics.AnalyticsCategory.VALIDATION, Analytics.Action.VALIDATION_FAILURE, prefUtils.getUniqueIdentifier(this@ActivationCodeActivity)!!)
                        Toast.makeText(this@ActivationCodeActivity, toastMsg.get(), Toast.LENGTH_SHORT).show()

                        // Hide loading icon.
                        mProgressView.setVisibility(View.INVISIBLE)
                        mIconView.setAlpha(0.8f)

                        // Change state.
                        mBtnRetry.setEnabled(true)
                        verifying = false
                    }
                }
            }
            activationCodeTask.execute(mTxtActivationFieldOne.text.toString(), mTxtActivationFieldTwo.text.toString())
        }
    }

    private val countdownRunnable = object : Runnable {
        @SuppressLint("NewApi")
        override fun run() {
            // This is checked first so the loop ends after a successful activation even if a tick
            // was already posted.
            if (finished) {
                // No need for continuing with the task.
                handler.removeCallbacks(this)
                return
            }

            when (retryState) {
                RetryState.SMS_RETRY_WAITING -> {
                    // While waiting, both back and the retry button are disabled. The decrement
                    // comes before the display, so a 60-second wait first shows "00:59".
                    enableHomeButton(false)
                    mBtnRetry.setEnabled(false)
                    mBtnRetry.setOnClickListener(null)
                    secondsRemaining--
                    // Update message.
                    mBtnRetry.setText(getString(R.string.activation_code_activity_resend_code_time, formatTimeRemaining()))

                    // Zero ends the wait. With smsSentCount starting at 1 and maxSmsSends at 2,
                    // the first wait leads to READY.
                    if (secondsRemaining == 0) {
                        if (smsSentCount == maxSmsSends) {
                            // Time to disable resend.
                            retryState = RetryState.SMS_LIMIT
                        } else {
                            retryState = RetryState.SMS_RETRY_READY
                        }
                    }
                }
                // Skipped while a request runs. The listener is reassigned on each pass.
                RetryState.SMS_RETRY_READY -> if (!verifying) {
                    enableHomeButton(true)
                    mBtnRetry.setText(getString(R.string.activation_code_activity_resend_code))
                    mBtnRetry.setEnabled(true)
                    mBtnRetry.setOnClickListener { v ->
                        // Send authorization request.
                        object : SendCodeTask(this@ActivationCodeActivity, phoneNumber!!, networkManager, prefUtils) {
                            override fun onPostExecute(error: SaltoHttpError?) {
                                super.onPostExecute(error)

                                // Only a successful send (null error) counts. On failure the state
                                // stays READY so the user can try again. With maxSmsSends at 2,
                                // the first successful resend reaches SMS_LIMIT directly, so
                                // retryWaitSeconds is never used.
                                if (error == null) {
                                    // If successful, increase SMS send counter and change state.
                                    smsSentCount++

                                    if (smsSentCount == maxSmsSends) {
                                        // Don't enable resending the SMS automatically.
                                        retryState = RetryState.SMS_LIMIT
                                    } else {
                                        retryState = RetryState.SMS_RETRY_WAITING
                                        secondsRemaining = retryWaitSeconds
                                    }
                                }
                            }
                        }.execute()
                    }
                }
                RetryState.SMS_LIMIT -> mBtnRetry.setEnabled(false)
            }

            // At zero the runnable re-posts itself without delay, so the READY and LIMIT states
            // are re-evaluated on every looper pass. Otherwise it ticks once per second.
            if (secondsRemaining == 0) {
                handler.post(this)
            } else {
                handler.postDelayed(this, tickInterval.toLong())
            }
        }
    }

    /**
     * Declared open and inner so the countdown can extend onPostExecute while still reaching this
     * activity's views and state. The override there calls super first, so this cleanup runs
     * before the state change.
     */
    open inner class SendCodeTask(activity: Activity, phoneNumber: String, networkManager: KeyManager, prefUtils: AppPreferences) : RequestCodeTask(activity, phoneNumber, networkManager, prefUtils) {
        override fun onPostExecute(error: SaltoHttpError?) {
            super.onPostExecute(error)

            // Logged for every resend attempt, whether it succeeded or not.
            Analytics.track(Analytics.AnalyticsCategory.REGISTRATION, Analytics.Action.SECOND_SMS, prefUtils.getUniqueIdentifier(this@ActivationCodeActivity)!!)

            if (error != null) {
                var errMessage: String
                // For SMS flooding, data carries a wait in minutes. Missing or non-numeric data
                // falls back to the message without a number.
                if (error.code == SaltoHttpError.SMS_FLOODING_EXCEPTION) {
                    val data = error.data
                    val waitMinutes = if (data != null) Ints.tryParse(data) else null
                    if (waitMinutes != null) {
                        errMessage = getString(R.string.generic_messaging_flooding_wait_minutes_error_message, waitMinutes)
                    } else {
                        errMessage = getString(R.string.generic_messaging_flooding_error_message)
                    }
                } else {
                    errMessage = getString(R.string.generic_an_error_occurred_connecting_server)
                }

                LoggingInitializer.showMessage(this@ActivationCodeActivity, errMessage, Toast.LENGTH_SHORT)
                logger.debug(errMessage)
            }

            // Hide loading icon.
            mProgressView.setVisibility(View.INVISIBLE)
            mIconView.setAlpha(0.8f)

            // Change state.
            mBtnRetry.setEnabled(true)
            // Reset even on error, because the countdown's READY branch only acts again once
            // verifying is false.
            verifying = false
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // Don't allow resending the SMS until we're done verifying.
            mBtnRetry.setEnabled(false)
            verifying = true

            // Show loading icon.
            mProgressView.setVisibility(View.VISIBLE)
            mIconView.setAlpha(0.2f)
        }
    }

    fun formatTimeRemaining(): String {
        // Shows minutes and seconds with hours dropped, e.g. 125 gives "02:05". Locale.US keeps
        // the digits ASCII.
        return String.format(Locale.US, "%02d:%02d", secondsRemaining % 3600 / 60, secondsRemaining % 60)
    }

    fun validateFields(): Boolean {
        // Each field must hold exactly codeFieldLength characters. Focus moves to the first field
        // that doesn't.
        if (mTxtActivationFieldOne.getText().length != codeFieldLength) {
            mTxtActivationFieldOne.requestFocus()
            return false
        } else if (mTxtActivationFieldTwo.getText().length != codeFieldLength) {
            mTxtActivationFieldTwo.requestFocus()
            return false
        } else {
            return true
        }
    }

    // Text change listeners to control when we need to change focus or send the information.
    @OnTextChanged(R.id.AC_txt_activation_field_1) internal fun handleActCodeOneChanged(text: CharSequence) {
        // Filling the first field submits if the second is already full, otherwise focus moves on
        // to the second.
        if (text.length == codeFieldLength) {
            val activationTwoEditable = mTxtActivationFieldTwo.getText()

            if (activationTwoEditable != null && activationTwoEditable.length == codeFieldLength) {
                KeyboardUtils.dismissKeyboard(this)
                submitActivationCode()
            } else {
                // Change focus to the second field.
                mTxtActivationFieldTwo.requestFocus()
            }
        }
    }

    @OnTextChanged(R.id.AC_txt_activation_field_2) internal fun handleActCodeTwoChanged(text: CharSequence) {
        val actCodeTwoLength = text.length
        when (actCodeTwoLength) {
            // Emptying the second field, e.g. by deleting, returns focus to the first.
            0 -> mTxtActivationFieldOne.requestFocus()
            codeFieldLength -> {
                val actCodeOneEditable = mTxtActivationFieldOne.text

                if (actCodeOneEditable != null && actCodeOneEditable.length == codeFieldLength) {
                    KeyboardUtils.dismissKeyboard(this)
                    submitActivationCode()
                } else {
                    // Change focus to the first field.
                    mTxtActivationFieldOne.requestFocus()
                }
            }
        }
    }

    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ButterKnife.bind(this)

        // Disable back button on action bar.
        enableHomeButton(false)

        // Enable back button on hard buttons.
        homeButtonEnabled = true

        val startIntent = getIntent()
        phoneNumber = startIntent.getStringExtra("phoneNumber")
        val actOne = startIntent.getStringExtra("activationFieldOne")
        val actTwo = startIntent.getStringExtra("activationFieldTwo")

        // Prefill happens only when both parts are present. Setting the text fires the text-change
        // handlers, so two parts of codeFieldLength characters are submitted straight away.
        if (!TextUtils.isEmpty(actOne) && !TextUtils.isEmpty(actTwo)) {
            mTxtActivationFieldOne.setText(actOne)
            mTxtActivationFieldTwo.setText(actTwo)
        }

        val robotoMedium = Typeface.createFromAsset(getAssets(), getString(R.string.font_roboto_medium))
        // Set custom typeface.
        mBtnRetry.setTypeface(robotoMedium)

        finished = false

        // The first pass runs at once and calls enableHomeButton(false), so back stays blocked
        // until the wait ends despite the flag set above.
        handler.post(countdownRunnable)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> onBackPressed()
        }
        // Every menu item is reported as handled.
        return true
    }

    override fun onBackPressed() {
        // Back is ignored while homeButtonEnabled is false. Leaving also stops the countdown.
        if (homeButtonEnabled) {
            super.onBackPressed()
            handler.removeCallbacks(countdownRunnable)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A screen that goes away without a back press stops its countdown too.
        handler.removeCallbacks(countdownRunnable)
    }

    override fun onResume() {
        super.onResume()

        // Show keyboard.
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    override val layoutId = R.layout.activity_4_activation_code
}
