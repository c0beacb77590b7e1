/*
 * Inflates the second startup tutorial slide, binds its text view and applies the light Roboto
 * typeface from assets, the same way the first slide does.
 */
package com.oblevex.justin.ui.tutorials.startup

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import butterknife.BindView
import butterknife.ButterKnife
import com.oblevex.justin.R

class InitialTutorialFragment2 : Fragment() {

    @BindView(R.id.tutorial_text)
    lateinit var tutorial_text: AppCompatTextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_initial_tutorial_2, container, false)
        ButterKnife.bind(this, rootView)

        // A new Typeface is created from assets each time the view is created, and the fragment
        // must be attached for the !! to pass.
        tutorial_text.typeface = Typeface.createFromAsset(activity!!.assets, getString(R.string.font_roboto_light))

        return rootView
    }
}
