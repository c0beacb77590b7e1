/*
 * Presents a non-cancelable cookie consent dialog and records the user's choice in the host
 * activity's preferences. A companion flag shared by every instance keeps a second copy from being
 * shown while one is up: show sets it, and dismiss or a final destroy clears it. The dialog starts
 * in COOKIES mode. Its negative button first switches to CONFIGURE and relabels the views through
 * updateTexts, and only a second press rejects. Either final choice goes through saveCookieChoice,
 * which writes the preferences, notifies an optional listener and dismisses.
 */
package com.oblevex.justin.ui.views

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import butterknife.BindView
import butterknife.ButterKnife
import com.oblevex.justin.R
import com.oblevex.justin.obscured.HelpLauncher
import com.oblevex.justin.obscured.pairOf
import com.oblevex.justin.ui.BaseActivity

/**
 * Shows a dialog to accept, configure or reject cookies.
 */
class CookiesDialog : DialogFragment() {

    /**
     * COOKIES is the first screen, with the policy link. CONFIGURE is reached from the negative
     * button and offers rejection.
     */
    enum class CookiesMode {
        COOKIES, CONFIGURE
    }

    companion object {

        /**
         * Lives in the companion, so it is shared by all instances and outlasts any single
         * instance.
         */
        var isShowing = false

        fun onAcceptClicked(dialog: CookiesDialog, view: View) {
            dialog.saveCookieChoice(true)
        }

        fun onNegativeClicked(dialog: CookiesDialog, view: View) {
            // The first press only switches screens and saves nothing, so COOKIES becomes
            // CONFIGURE and the button then shows the reject label. A second press saves analytics
            // as disabled.
            if (dialog.mode == CookiesMode.COOKIES) {
                dialog.mode = CookiesMode.CONFIGURE
                dialog.updateTexts()
            } else {
                dialog.saveCookieChoice(false)
            }
        }
    }

    @BindView(R.id.cookies_dialog_description)
    lateinit var descriptionTextView: TextView

    @BindView(R.id.cookies_dialog_negative)
    lateinit var negativeButtonTextView: TextView

    @BindView(R.id.cookies_dialog_positive)
    lateinit var positiveButtonTextView: Button

    @BindView(R.id.cookies_dialog_title)
    lateinit var titleTextView: TextView

    /**
     * Plain copies of the bound views, set in onCreateDialog. updateTexts reads these, so it must
     * not run before that method.
     */
    lateinit var descriptionView: TextView

    lateinit var negativeButton: TextView

    lateinit var positiveButton: Button

    lateinit var titleView: TextView

    /**
     * Optional; saveCookieChoice checks that it was set before calling it.
     */
    private lateinit var listener: ResultListener

    var mode: CookiesMode = CookiesMode.COOKIES

    override fun dismiss() {
        isShowing = false
        super.dismiss()
    }

    /**
     * A host that goes away for good takes the dialog with it, so the flag is cleared too; a host
     * recreated for a configuration change gets this dialog back and keeps it.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (activity?.isChangingConfigurations != true) {
            isShowing = false
        }
    }

    interface ResultListener {
        fun onResult()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var dialog: AlertDialog? = null
        val activity = activity

        if (activity != null) {
            // Back presses and outside taps cannot close the dialog, so one of the two buttons has
            // to end it.
            isCancelable = false
            val inflater = activity.layoutInflater
            val view = inflater.inflate(R.layout.cookies_dialog, null)

            ButterKnife.bind(this, view)

            titleView = titleTextView
            descriptionView = descriptionTextView
            positiveButton = positiveButtonTextView
            negativeButton = negativeButtonTextView

            val builder = AlertDialog.Builder(activity)
            builder.setView(view)

            positiveButton.setOnClickListener { v: View -> CookiesDialog.onAcceptClicked(this, v) }
            negativeButton.setOnClickListener { v: View -> CookiesDialog.onNegativeClicked(this, v) }
            updateTexts()

            dialog = builder.create()
        }

        // Without an activity nothing is built, and creating the dialog fails here.
        return dialog ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // A second call while the flag is set is ignored, even when it comes from another
        // instance.
        if (isShowing) {
            return
        }
        super.show(manager, tag)
        isShowing = true
    }

    fun updateTexts() {
        when (mode) {
            CookiesMode.COOKIES -> {
                titleView.text = getText(R.string.cookies)
                negativeButton.text = getText(R.string.configure_cookies)
                descriptionView.text = HelpLauncher.linkify(context!!, R.string.legal_cookies_content,
                        R.string.legal_link_cookies_policy pairOf R.string.legal_cookies_policy)
                descriptionView.movementMethod = LinkMovementMethod.getInstance()
            }
            else -> {
                titleView.text = getText(R.string.configure_cookies)
                negativeButton.text = getText(R.string.reject_cookies)
                descriptionView.text = getText(R.string.legal_analytics_toggle)
            }
        }
    }

    fun saveCookieChoice(choice: Boolean) {
        val activity = activity

        // Preferences are written, the listener is called and the dialog is dismissed only when
        // the host is a BaseActivity.
        if (activity is BaseActivity) {
            // The policy counts as answered for either choice; only the analytics setting follows
            // the choice.
            activity.prefUtils.setCookiesPolicyAccepted(activity)
            activity.prefUtils.setAnalyticsEnabled(activity, choice)
            if (::listener.isInitialized) {
                listener.onResult()
            }
            dismiss()
        }
    }

    fun setListener(listener: ResultListener) {
        this.listener = listener
    }
}
