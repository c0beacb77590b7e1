package com.oblevex.justin.ui

import android.os.Bundle
import com.github.appintro.AppIntro2
import com.oblevex.justin.R
import com.oblevex.justin.SaltoBaseApplication
import com.oblevex.justin.models.Environment

/**
 * All the tutorial activities should extend this class to enable the dependency injection.
 *
 */
open class InjectTutorialActivity : AppIntro2() {

    /**
     * Disables the skip button and sets the page indicator colours
     */
    fun setupIndicators() {
        setSkipButtonEnabled(false)
        val disableColor = getColor(R.color.disabled)
        // The first colour is for the selected page dot, and the second is for the other dots.
        setIndicatorColor(
            getColor(R.color.tutorial_selected_page_dot_and_button),
            disableColor
        )
    }

    /**
     * The order is the reverse of InjectActivity. environment is set before super.onCreate, so
     * code running inside AppIntro2's setup can already read it.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        // Injection of the environment.
        environment =
            (application as SaltoBaseApplication).component.environment
        super.onCreate(savedInstanceState)
    }

    /**
     * Environment reference.
     */
    lateinit var environment: Environment
}
