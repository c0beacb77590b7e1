/*
 * Shows the legal screen. Three rows open the terms, privacy and cookies links from string
 * resources. A fourth row flips an analytics switch; its state is saved in preferences and pushed
 * to Analytics. The switch is filled from the stored preference when the screen is created.
 */
package com.oblevex.justin.ui

import android.os.Bundle
import android.widget.Switch
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import butterknife.BindView
import butterknife.ButterKnife
import com.oblevex.justin.R
import com.oblevex.justin.obscured.Analytics
import com.oblevex.justin.obscured.HelpLauncher

class LegalActivity : BaseActivity(false, false) {

    @BindView(R.id.policy_row1)
    lateinit var termsLink: ConstraintLayout

    @BindView(R.id.policy_row2)
    lateinit var privacyPoliciesLink: ConstraintLayout

    @BindView(R.id.policy_row3)
    lateinit var cookiesLink: ConstraintLayout

    @BindView(R.id.analytics_row1)
    lateinit var analyticsRow: ConstraintLayout

    @BindView(R.id.analytics_row1_switch)
    lateinit var analyticsSwitch: Switch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fills the lateinit view fields below; reading any of them before this call throws.
        ButterKnife.bind(this)

        termsLink.setOnClickListener { openLink(R.string.legal_link_eula) }
        privacyPoliciesLink.setOnClickListener { openLink(R.string.legal_link_privacy_policy) }
        cookiesLink.setOnClickListener { openLink(R.string.legal_link_cookies_policy) }

        analyticsRow.setOnClickListener {
            // The row, not the switch, handles the click, so the switch is toggled first and its
            // new checked state decides both the stored preference and the live Analytics setting.
            analyticsSwitch.toggle()
            if (analyticsSwitch.isChecked) {
                logger.info("Enabling Analytics data gathering")
                prefUtils.setAnalyticsEnabled(this, true)
                Analytics.setEnabled(this, true)
            } else {
                logger.info("Disabling Analytics data gathering")
                prefUtils.setAnalyticsEnabled(this, false)
                Analytics.setEnabled(this, false)
            }
        }

        // Only the saved value is shown here; no row click listener runs, so opening the screen
        // writes nothing.
        analyticsSwitch.isChecked = prefUtils.isAnalyticsEnabled(this)
    }

    @get:LayoutRes
    override val layoutId: Int
        get() = R.layout.activity_legal

    private fun openLink(@StringRes urlResource: Int) {
        val url = getString(urlResource)
        HelpLauncher.openUrl(this, url)
    }

}
