/*
 * Collects a phone number as a dial prefix plus a national number, checks it, asks the user to
 * confirm it, registers the device with it in the background, and on success moves on to
 * ActivationCodeActivity carrying the full number. The country spinner is filled from the
 * countries.xml asset and kept in step with the prefix field both ways: picking a country writes
 * its dial code, and typing a dial code selects the matching country. Below Android 11, with
 * READ_PHONE_STATE granted, the fields are prefilled from the SIM line number. onCreate must set
 * up the spinner adapter before anything casts it to CountryListAdapter. onCreate, onPause and
 * onResume share pendingCountrySelection, countryIso, phoneNumber and selectedCountryPosition to
 * restore the chosen country and number.
 */
package com.oblevex.justin.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner

import butterknife.BindView
import butterknife.ButterKnife

import com.google.common.primitives.Ints
import com.pnikosis.materialishprogress.ProgressWheel
import com.oblevex.justin.R
import com.oblevex.justin.models.SaltoHttpError
import com.oblevex.justin.obscured.Analytics
import androidx.core.content.ContextCompat
import com.oblevex.justin.obscured.CountriesXmlParser
import com.oblevex.justin.obscured.HelpLauncher
import com.oblevex.justin.obscured.LoggingInitializer
import com.oblevex.justin.obscured.PermissionHelper
import com.oblevex.justin.obscured.PhoneNumberParser
import com.oblevex.justin.obscured.PhoneNumbers
import com.rey.material.app.SimpleDialog
import com.oblevex.justin.obscured.pairOf
import com.oblevex.justin.ui.tutorials.startup.InitialTutorialActivity
import com.oblevex.justin.ui.views.CookiesDialog

import java.io.IOException

import org.xmlpull.v1.XmlPullParserException

/**
 * Base constructor flags are passed as false, false. The activity also listens for the cookies
 * dialog result so that it can chain on to the notification permission request.
 */
class VerifyPhoneActivity : BaseActivity(false, false), CookiesDialog.ResultListener {

    /**
     * The views below are lateinit and are filled by ButterKnife.bind in onCreate, so touching
     * them before that call throws.
     */
    @BindView(R.id.btnProceed)
    lateinit var mContinueButton: Button
    @BindView(R.id.verify_phone_icon)
    lateinit var mIconView: ImageView
    @BindView(R.id.verify_phone_requesting)
    lateinit var mProgressView: ProgressWheel
    @BindView(R.id.txtEula)
    lateinit var txtEula: TextView
    @BindView(R.id.txtPrivacyPolicy)
    lateinit var txtPrivacyPolicy: TextView
    @BindView(R.id.spinner_telephone_prefixes)
    lateinit var spinner: AppCompatSpinner
    @BindView(R.id.txtPhone_number_prefix)
    lateinit var txtPhonePrefix: EditText
    @BindView(R.id.txtPhone_number)
    lateinit var txtPhoneNumber: EditText

    /**
     * Both permission request codes are 100, so onRequestPermissionsResult sends the result of
     * either request into the phone state branch.
     */
    private val phoneStatePermissionRequest = 100
    private val tutorialRequestCode = 200
    private val notificationPermissionRequest = 100

    /**
     * One-shot flag: set in onCreate and cleared in onPause or after the first onResume, so the
     * country detected from the SIM or line number is applied only once and does not override a
     * later user choice.
     */
    private var pendingCountrySelection = false


    /**
     * National part saved by a valid continue click; onResume writes it back only when the number
     * field is empty.
     */
    private var phoneNumber = ""

    /**
     * -1 means nothing saved; otherwise onResume reapplies this index after the one-shot country
     * match, so a saved choice wins over the detected country.
     */
    private var selectedCountryPosition = -1

    /**
     * Set from the SIM country (or "us" if there is none) in setupCountrySpinner, and may be
     * replaced by the country parsed from the line number.
     */
    private var countryIso = ""

    /**
     * Returns with no dialog on Android 11 and later, matching detectLocalPhoneNumber, which reads
     * nothing there either. OK closes the dialog and then asks for READ_PHONE_STATE; cancelling
     * asks for nothing.
     */
    fun showPermissionNoticeDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return
        }
        val dialogView = View.inflate(this, R.layout.permission_notice_dialog, null)
        val dialogMessage = dialogView.findViewById<TextView>(R.id.dialogMessage)
        dialogMessage.typeface =
            Typeface.createFromAsset(assets, getString(R.string.font_roboto_medium))
        dialogMessage.text =
            resources.getString(R.string.verify_activity_permission_needed_dialog_body)

        val dialog = SimpleDialog(this)

        // Inside the nested run blocks, this is first the clicked view and then the dialog, so the
        // activity is captured under its own name.
        val activity = this
        dialog.applyStyle(R.style.SimpleDialogLight)
            .title(resources.getString(R.string.verify_activity_permission_needed_dialog_title))
            .positiveAction(getString(R.string.generic_ok))
            .positiveActionClickListener { view ->
                view.run {
                    dialog.run {
                        cancel()
                        activity.requestPhoneStatePermission()
                    }
                }
            }
            .contentView(dialogView)
            .cancelable(true)
            .show()
    }

    /**
     * Reads both fields on each call, so the confirm dialog, the registration call and the
     * ActivationCodeActivity extra each use the text as it stands at that moment.
     */
    private fun getFullPhoneNumber(): String {
        return PhoneNumbers.buildNumber(
            txtPhonePrefix.text.toString(),
            txtPhoneNumber.text.toString()
        )
    }


    /**
     * Matches the country code without regard to case. setText runs before setSelection, so
     * PrefixTextWatcher may briefly pick the first entry with the same dial code, but index i is
     * the last selection made. Any exception, such as a missing or differently typed adapter,
     * leaves the fields unchanged.
     */
    private fun selectCountryByCode(spinner: AppCompatSpinner, code: String) {
        try {
            val adapter = spinner.adapter as ArrayAdapter<CountriesXmlParser.CountryEntry?>
            for (i in 0..<adapter.getCount()) {
                val entry = adapter.getItem(i)
                if (entry != null &&
                    entry.code.equals(code, ignoreCase = true)
                ) {
                    txtPhonePrefix.setText(entry.dialCode)
                    spinner.setSelection(i)
                    return
                }
            }
        } catch (ex: Exception) {
            // ignore
        }
    }

    /**
     * The same follow-up as the already-accepted branch in onCreate, so the notification prompt
     * comes only after the cookies dialog is answered.
     */
    override fun onResult() {
        requestNotificationPermission()
    }


    /**
     * Coming back from the tutorial brings the keyboard up for number entry.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == tutorialRequestCode) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    /**
     * activity and self are the same instance when called from the button listener. GDPR
     * acceptance is stored on every click, before any check, even when the number is rejected.
     */
    fun onContinueClicked(activity: VerifyPhoneActivity, self: VerifyPhoneActivity, view: View) {
        activity.prefUtils.setGdprAccepted(self)

        // An empty prefix and an empty number each show the same format toast and stop here.
        if (TextUtils.isEmpty(activity.txtPhonePrefix.text)) {
            LoggingInitializer.showToast(
                self,
                R.string.verify_activity_invalid_phone_number_format,
                -1
            )
            return
        }
        if (TextUtils.isEmpty(activity.txtPhoneNumber.text)) {
            LoggingInitializer.showToast(
                self,
                R.string.verify_activity_invalid_phone_number_format,
                -1
            )
            return
        }
        val fullPhone = activity.getFullPhoneNumber()
        // Only a combined number that PhoneNumbers accepts gets past this point; anything else
        // falls through to the toast in the else branch.
        if (PhoneNumbers.isValid(fullPhone)) {
            // Formatting with %s copies the Editable into a plain String, so later edits to the
            // field do not change the saved value.
            activity.phoneNumber = String.format("%s", activity.txtPhoneNumber.text)
            // The position is saved so that onResume can restore this country after the user
            // leaves and comes back.
            activity.selectedCountryPosition = activity.spinner.selectedItemPosition

            val dialogView = View.inflate(self, R.layout.verify_confirm_dialog, null)

            val dialogMessage = dialogView.findViewById<TextView>(R.id.dialogMessage)
            dialogMessage.typeface =
                Typeface.createFromAsset(activity.assets, self.getString(R.string.font_roboto_medium))
            // The dialog shows fullPhone as built at click time, but OK rebuilds the number from
            // the fields when it is pressed.
            dialogMessage.text =
                activity.getString(R.string.verify_activity_dialog_message, fullPhone)

            val dialog = SimpleDialog(self)
            dialog.applyStyle(R.style.SimpleDialogLight)
                .title(activity.getString(R.string.verify_activity_dialog_title))
                .positiveAction(activity.getString(R.string.generic_ok))
                .positiveActionClickListener { view ->
                    view.run {
                        dialog.run {
                            cancel()
                            activity.registerPhone(activity.getFullPhoneNumber())
                        }
                    }
                }
                .negativeAction(activity.getString(R.string.verify_activity_button_edit))
                .negativeActionClickListener { view ->
                    view.run {
                        dialog.run {
                            cancel()
                        }
                    }
                }
                .contentView(dialogView)
                .cancelable(true)
                .show()
        } else {
            LoggingInitializer.showToast(
                self,
                R.string.verify_activity_invalid_phone_number_format,
                -1
            )
        }
    }

    @SuppressLint("NewApi")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ButterKnife.bind(this)

        // Lets the first onResume select the country matching countryIso.
        pendingCountrySelection = true

        // Added before the adapter exists; until setupCountrySpinner runs, the watcher's cast
        // fails and the error is swallowed.
        txtPhonePrefix.addTextChangedListener(PrefixTextWatcher())

        spinner.setOnItemSelectedListener(object :
            AdapterView.OnItemSelectedListener {
            public override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Each selection goes through selectCountryByCode, which writes the entry's dial
                // code into the prefix field.
                if (parent != null) {
                    try {
                        val entry =
                            parent.getSelectedItem() as CountriesXmlParser.CountryEntry
                        selectCountryByCode(
                            spinner,
                            entry.code
                        )
                    } catch (ignore: Exception) {
                    }
                }
            }

            public override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        })

        val activity = this
        mContinueButton.setOnClickListener { view ->
            view.run {
                onContinueClicked(
                    activity,
                    activity,
                    view
                )
            }
        }

        // Must run before detectLocalPhoneNumber, which casts spinner.adapter to
        // CountryListAdapter without a try block.
        setupCountrySpinner()

        detectLocalPhoneNumber()

        // The explanation dialog is shown only while the permission is missing; granting it later
        // runs detection again through onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            showPermissionNoticeDialog()
        }

        txtEula.text = HelpLauncher.linkify(
            this,
            R.string.legal_eula_content,
            R.string.legal_link_eula pairOf R.string.legal_eula
        )
        txtEula.movementMethod = LinkMovementMethod.getInstance()

        txtPrivacyPolicy.text = HelpLauncher.linkify(
            this,
            R.string.legal_privacy_policy_content,
            R.string.legal_link_privacy_policy pairOf R.string.legal_privacy_policy
        )
        txtPrivacyPolicy.movementMethod = LinkMovementMethod.getInstance()

        // The notification permission is requested directly only if the cookie policy was accepted
        // earlier; otherwise onResult requests it after the dialog.
        if (!prefUtils.isCookiesPolicyAccepted(this)) {
            val dialog = CookiesDialog()
            dialog.setListener(this)
            dialog.show(supportFragmentManager, "CookiesDialog")
        } else {
            requestNotificationPermission()
        }
    }

    override fun onPause() {
        super.onPause()
        // Saves the current country and turns off the one-shot match so that returning keeps the
        // user's pick.
        selectedCountryPosition = spinner.selectedItemPosition
        pendingCountrySelection = false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == phoneStatePermissionRequest) {
            // Detection runs only on a grant; an empty result array, seen when the request is
            // interrupted, is ignored.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                detectLocalPhoneNumber()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        // countryIso is never empty after setupCountrySpinner, so this first-resume match always
        // runs. For example, "us" selects the entry whose code is "US" in any case, and the first
        // match ends the loop.
        if (pendingCountrySelection && countryIso.isNotEmpty()) {
            val adapter = spinner.adapter as CountryListAdapter

            for (i in 0..<adapter.count) {
                val entry = adapter.getItem(i)
                if (entry != null &&
                    entry.code.equals(countryIso, ignoreCase = true)
                ) {
                    spinner.setSelection(i)
                    break
                }
            }
            pendingCountrySelection = false
        }
        if (TextUtils.isEmpty(txtPhoneNumber.text)) {
            if (!TextUtils.isEmpty(phoneNumber)) {
                txtPhoneNumber.setText(phoneNumber)
                txtPhoneNumber.setSelection(txtPhoneNumber.text.length)
            }
        }
        // Runs after the countryIso match, so a position saved in onPause or on continue replaces
        // it.
        if (selectedCountryPosition != -1) {
            spinner.setSelection(selectedCountryPosition)
        }
        // Relaunches the tutorial on every resume until prefUtils reports it completed; its return
        // is handled in onActivityResult.
        if (!prefUtils.isRegisterTutorialCompleted(this)) {
            startActivityForResult(
                Intent(this, InitialTutorialActivity::class.java),
                tutorialRequestCode
            )
        }
    }

    override val layoutId: Int get() {
        return R.layout.activity_3_verify_phone
    }

    /**
     * Does nothing from Android 11 onward. The line number may be null, blank or throw; all three
     * cases leave the fields as they are.
     */
    @SuppressLint("MissingPermission")
    private fun detectLocalPhoneNumber() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return
        }
        if (PermissionHelper.isGranted(this, Manifest.permission.READ_PHONE_STATE)) {
            val telephonyManager =
                getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val localNumber = try {
                telephonyManager.getLine1Number()
            } catch (ignored: Exception) {
                null
            }
            logger.debug("localNumber is $localNumber")
            if (localNumber != null && !localNumber.isBlank()) {
                val adapter = spinner.adapter as CountryListAdapter
                // The number is parsed against the loaded country list. Each non-empty part
                // separately overwrites the number field, the prefix field or countryIso, and the
                // prefix setText also moves the spinner through PrefixTextWatcher.
                val parsedNumber = PhoneNumberParser.parse(localNumber, adapter.countries)
                if (parsedNumber.nationalNumber?.isNotEmpty() == true) {
                    txtPhoneNumber.setText(parsedNumber.nationalNumber)
                }
                if (parsedNumber.countryCode?.isNotEmpty() == true) {
                    txtPhonePrefix.setText(parsedNumber.countryCode)
                }
                if (parsedNumber.countryIso?.isNotEmpty() == true) {
                    countryIso = parsedNumber.countryIso
                }
            }
        } else {
            logger.debug("No Permissions to check localNumber")
        }
    }

    /**
     * The SIM country comes from the application context. Both places that compare it ignore case.
     */
    private fun setupCountrySpinner() {
        val telephonyManager =
            applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        countryIso = telephonyManager.simCountryIso

        if (countryIso.isEmpty()) {
            // Default to the United States when no SIM country is available
            countryIso = "us"
        }

        val countries = loadCountries()
        // With a null or empty list, no adapter is set and the spinner stays empty.
        if (countries != null && countries.isNotEmpty()) {
            val adapter = CountryListAdapter(this, countries)

            spinner.setAdapter(adapter)
        }
    }

    /**
     * Starts the AsyncTask below; its callbacks update the progress UI and route the result.
     */
    private fun registerPhone(phoneNumber: String) {
        RegisterPhoneTask().execute(phoneNumber)
    }

    private fun requestPhoneStatePermission() {
        PermissionHelper.requestPermissions(
            this,
            arrayOf(Manifest.permission.READ_PHONE_STATE),
            phoneStatePermissionRequest
        )
    }


    /**
     * POST_NOTIFICATIONS exists only from Android 13, so earlier versions skip the request.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionHelper.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                notificationPermissionRequest
            )
        }
    }

    /**
     * Returns null when the asset cannot be read or parsed, after logging the error.
     */
    private fun loadCountries(): List<CountriesXmlParser.CountryEntry>? {
        val parser = CountriesXmlParser()
        try {
            return parser.parse(assets.open("countries.xml"))
        } catch (e: XmlPullParserException) {
            logger.error(e.localizedMessage, e)
        } catch (e: IOException) {
            logger.error(e.localizedMessage, e)
        }
        return null
    }

    /**
     * The whole prefix text must equal an entry's dial code. While typing, each partial text is
     * tried in turn, so the spinner can first jump to the entry for a shorter code and then to the
     * full one. Text with no match leaves the selection alone.
     */
    inner class PrefixTextWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            val entered = s.toString()
            try {
                val adapter = spinner.adapter as CountryListAdapter
                for (i in 0..<adapter.count) {
                    val entry = adapter.getItem(i)
                    if (entry != null &&
                        entry.dialCode.equals(entered, ignoreCase = true)
                    ) {
                        spinner.setSelection(i)
                        break
                    }
                }
            } catch (ignore: Exception) {
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    inner class RegisterPhoneTask : AsyncTask<String, Void?, SaltoHttpError?>() {
        /**
         * Returns null on success, the error from registerDevice, or an UNEXPECTED error if
         * anything throws. The registration analytics event is sent only on success.
         */
        override fun doInBackground(vararg params: String): SaltoHttpError? {
            return try {
                val error = networkManager.registerDevice(this@VerifyPhoneActivity, params[0])
                if (error != null) {
                    error
                } else {
                    val deviceId = prefUtils.getUniqueIdentifier(this@VerifyPhoneActivity)
                    Analytics.track(
                        Analytics.AnalyticsCategory.REGISTRATION,
                        Analytics.Action.FIRST_SMS,
                        deviceId
                    )
                    null
                }
            } catch (ex: Exception) {
                logger.error("Error :" + ex.message)
                SaltoHttpError(SaltoHttpError.UNEXPECTED)
            }
        }

        /**
         * Restores the progress UI set by onPreExecute, then either reports the error or opens
         * ActivationCodeActivity.
         */
        @SuppressLint("MissingPermission")
        override fun onPostExecute(error: SaltoHttpError?) {
            super.onPostExecute(error)
            mProgressView.visibility = View.INVISIBLE
            mIconView.alpha = 0.8f
            if (error != null) {
                // A device without digital keys gets an alert with a more-info link instead of a
                // plain message.
                if (error.code == SaltoHttpError.DEVICE_WITHOUT_DIGITALKEYS) {
                    val subtitle = HelpLauncher.linkify(
                        this@VerifyPhoneActivity,
                        R.string.verify_activity_device_without_digitalkeys_subtitle,
                        R.string.no_key_assigned_link pairOf R.string.more_info
                    )

                    LoggingInitializer.showAlert(
                        this@VerifyPhoneActivity,
                        getString(R.string.verify_activity_device_without_digitalkeys_title),
                        subtitle
                    )
                    logger.debug(subtitle.toString())
                } else {
                    // SMS flooding with data "15" shows the wait message with 15 minutes. With
                    // data that is not a number, such as "abc", it shows the general flooding
                    // message. With no data, it shows the registering error. Every other code
                    // shows the server connection message.
                    val message = if (error.code == SaltoHttpError.SMS_FLOODING_EXCEPTION) {
                        if (error.data != null) {
                            val minutesWait = Ints.tryParse(error.data!!)
                            if (minutesWait != null) {
                                getString(
                                    R.string.generic_messaging_flooding_wait_minutes_error_message,
                                    minutesWait
                                )
                            } else {
                                getString(R.string.generic_messaging_flooding_error_message)
                            }
                        } else {
                            getString(R.string.verify_activity_error_registering)
                        }
                    } else {
                        getString(R.string.generic_an_error_occurred_connecting_server)
                    }
                    LoggingInitializer.showMessage(this@VerifyPhoneActivity, message)
                    logger.debug(message)
                }
            } else {
                val intent = Intent(this@VerifyPhoneActivity, ActivationCodeActivity::class.java)
                // The extra holds the number rebuilt from the fields when the task finishes, not
                // the value passed to doInBackground.
                intent.putExtra("phoneNumber", getFullPhoneNumber())
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        }

        /**
         * Runs on the UI thread before the request: it hides the keyboard, shows the spinner wheel
         * and dims the icon until onPostExecute.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            mProgressView.visibility = View.VISIBLE
            mIconView.alpha = 0.2f
        }
    }

    /**
     * Spinner rows show each entry through the standard ArrayAdapter text rendering. countries is
     * exposed so that PhoneNumberParser can match the line number against the same list.
     */
    internal inner class CountryListAdapter(
        context: Context,
        internal val countries: List<CountriesXmlParser.CountryEntry>
    ) : ArrayAdapter<CountriesXmlParser.CountryEntry>(
        context,
        android.R.layout.simple_spinner_dropdown_item,
        countries
    )
}
