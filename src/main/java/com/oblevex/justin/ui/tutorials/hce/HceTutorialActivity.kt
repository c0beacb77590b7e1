/*
 * Runs a single-slide tutorial. When the user presses done, it records that the HCE tutorial is
 * finished, returns RESULT_OK to the caller and closes with the fade animations.
 */
package com.oblevex.justin.ui.tutorials.hce

import android.app.Activity
import android.os.Bundle
import android.view.WindowManager
import androidx.fragment.app.Fragment
import com.oblevex.justin.R
import com.oblevex.justin.ui.InjectTutorialActivity

/**
 * Shows a one-slide tutorial about HCE.
 */
class HceTutorialActivity : InjectTutorialActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        addSlide(HceTutorialFragment1())

        setupIndicators()
        // Keeps the soft keyboard hidden while the slides are shown.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        environment.prefUtils().setHceTutorialCompleted(this, true)
        setResult(Activity.RESULT_OK)
        finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
