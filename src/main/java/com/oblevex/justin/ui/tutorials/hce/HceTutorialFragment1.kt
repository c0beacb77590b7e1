/*
 * Inflates the single slide of the HCE tutorial and gives its header and body text views bold and
 * regular Roboto typefaces, loaded from assets by paths held in string resources.
 */
package com.oblevex.justin.ui.tutorials.hce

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

class HceTutorialFragment1 : Fragment() {

    @BindView(R.id.tutorial_body_text)
    lateinit var txtTutorialBodyText: AppCompatTextView
    @BindView(R.id.tutorial_header_text)
    lateinit var txtTutorialHeaderText: AppCompatTextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_hce_tutorial_1, container, false)
        // Binding must run before the typeface lines, since the lateinit view fields stay unset
        // until then.
        ButterKnife.bind(this, rootView)
        // The fragment must be attached to an activity here, or the !! throws.
        txtTutorialHeaderText.typeface = Typeface.createFromAsset(activity!!.assets, getString(R.string.font_roboto_bold))
        txtTutorialBodyText.typeface = Typeface.createFromAsset(activity!!.assets, getString(R.string.font_roboto_regular))


        return rootView
    }
}
