/*
 * Shows the warning before a keystore reset, filling the shared reset-notice layout with warning
 * text and image; its button moves on to phone verification.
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

class PreResetNoticeActivity : InjectActivity() {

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

        mTitle.text = getString(R.string.pre_reset_activity_title)
        mBody.text = getString(R.string.pre_reset_activity_body)
        mImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_reset_warning))
        mButton.setOnClickListener {
            // This activity is not finished, so Back from VerifyPhoneActivity returns here, and
            // the keystore-reset flag stays set at this point.
            startActivity(Intent(applicationContext, VerifyPhoneActivity::class.java))
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
    }
}
