/*
 * Runs a two-slide startup tutorial. Pressing done records that the registration tutorial is
 * complete, then opens phone verification and closes this screen with a fade, so the tutorial is
 * not left behind it.
 */
package com.oblevex.justin.ui.tutorials.startup

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.fragment.app.Fragment
import com.oblevex.justin.R
import com.oblevex.justin.ui.InjectTutorialActivity
import com.oblevex.justin.ui.VerifyPhoneActivity

/**
 * A startup tutorial; once done, it opens the phone verification screen.
 */
class InitialTutorialActivity : InjectTutorialActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        addSlide(InitialTutorialFragment1())
        addSlide(InitialTutorialFragment2())
        setupIndicators()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        environment.prefUtils().setRegisterTutorialCompleted(this, true)
        // The verification screen is started before finish, so it takes this screen's place in the
        // task.
        startActivity(Intent(this, VerifyPhoneActivity::class.java))
        finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

}
