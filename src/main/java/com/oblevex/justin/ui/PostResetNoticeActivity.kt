/*
 * Shows the notice after a keystore reset, reusing the reset-notice layout with completed text and
 * image; its button leaves for the installation list.
 */
package com.oblevex.justin.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import com.rey.material.widget.Button
import com.oblevex.justin.R
import androidx.core.content.ContextCompat

class PostResetNoticeActivity : InjectActivity() {

    // Binding

    @BindView(R.id.resetNoticeTitle)
    lateinit var mTitle: TextView

    @BindView(R.id.resetNoticeText)
    lateinit var mBody: TextView

    @BindView(R.id.resetNoticeImage)
    lateinit var mImage: ImageView

    @BindView(R.id.resetNextButton)
    lateinit var mButton: Button

    // Callbacks

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_8_reset_notice)
        ButterKnife.bind(this)

        mTitle.text = getString(R.string.post_reset_activity_title)
        mBody.text = getString(R.string.post_reset_activity_body)
        mImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_reset_completed))
        mButton.setOnClickListener {
            // Clearing the flag stops SplashScreenActivity from routing to PreResetNoticeActivity
            // on the next launch.
            prefUtils.setKeystoreReset(applicationContext, false)
            startActivity(Intent(this, InstallationListActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
    }
}
