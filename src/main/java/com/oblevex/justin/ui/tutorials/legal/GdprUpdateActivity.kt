/*
 * Shows an updated end-user agreement screen whose body text carries a link, and records
 * acceptance when its one button is pressed. The button reads as an agree-and-continue prompt
 * until acceptance is stored and as a plain OK afterwards. Either way, a click marks the agreement
 * accepted and closes the screen.
 */
package com.oblevex.justin.ui.tutorials.legal

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import com.oblevex.justin.R
import com.oblevex.justin.obscured.HelpLauncher
import com.oblevex.justin.obscured.pairOf
import com.oblevex.justin.ui.InjectActivity

class GdprUpdateActivity : InjectActivity() {

    companion object {
        /**
         * Takes the activity explicitly and does not check the stored state, so pressing OK after
         * an earlier acceptance just writes acceptance again.
         */
        fun onAcceptClicked(activity: GdprUpdateActivity, view: View) {
            activity.prefUtils.setGdprAccepted(activity)
            activity.finish()
        }
    }

    @BindView(R.id.gdpr_content)
    lateinit var gdprContent: TextView

    @BindView(R.id.gdpr_title)
    lateinit var gdprTitle: TextView

    @BindView(R.id.acceptButton)
    lateinit var acceptButton: Button

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_gdpr)
        ButterKnife.bind(this)

        gdprTitle.text = getString(R.string.updates_eula_title)
        // The body comes from the content string together with a pair of resource ids, one for the
        // link target and one for its text.
        gdprContent.text = HelpLauncher.linkify(this, R.string.updates_eula_content,
                R.string.legal_link_eula pairOf R.string.updates_eula_new_eula)
        // Without this movement method, taps on the link spans in the text would not be followed.
        gdprContent.movementMethod = LinkMovementMethod.getInstance()
        if (!prefUtils.isGdprAccepted(this, false)) {
            acceptButton.text = getString(R.string.gdpr_agree_continue)
        } else {
            acceptButton.text = getString(R.string.generic_ok)
        }
        acceptButton.setOnClickListener { view -> onAcceptClicked(this, view) }
    }

}
