// Stand-in for com.github.appintro's AppIntro2 (not served by Maven Central): slides in a pager, page dots and a Done button.
package com.github.appintro

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * An intro screen: the slides given to [addSlide] in a swipeable pager, a dot per slide and one
 * button that moves to the next slide, and on the last one is Done and calls [onDonePressed].
 * A Skip button shows while [isSkipButtonEnabled].
 */
open class AppIntro2 : AppCompatActivity() {

    private val slides = mutableListOf<Fragment>()
    private lateinit var pager: ViewPager
    private lateinit var dots: LinearLayout
    private lateinit var skipButton: Button
    private lateinit var nextButton: Button
    private var selectedColor = Color.WHITE
    private var unselectedColor = Color.GRAY

    private var skipButtonEnabled = true

    val isSkipButtonEnabled: Boolean
        get() = skipButtonEnabled

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pager = ViewPager(this).apply { id = View.generateViewId() }
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = slides.size
            override fun getItem(position: Int) = slides[position]
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = updateControls()
        })
        dots = LinearLayout(this).apply { gravity = Gravity.CENTER }
        skipButton = Button(this).apply {
            text = "Skip"
            setOnClickListener { onSkipPressed(currentFragment()) }
        }
        nextButton = Button(this).apply {
            setOnClickListener {
                if (pager.currentItem < slides.size - 1) pager.currentItem = pager.currentItem + 1
                else onDonePressed(currentFragment())
            }
        }
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(skipButton)
            addView(dots, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(nextButton)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(pager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(bar)
        })
        updateControls()
    }

    fun addSlide(fragment: Fragment) {
        slides.add(fragment)
        pager.adapter?.notifyDataSetChanged()
        updateControls()
    }

    /** [selectedIndicatorColor] for the dot of the slide shown, [unselectedIndicatorColor] for the others. */
    fun setIndicatorColor(selectedIndicatorColor: Int, unselectedIndicatorColor: Int) {
        selectedColor = selectedIndicatorColor
        unselectedColor = unselectedIndicatorColor
        updateControls()
    }

    fun setSkipButtonEnabled(enabled: Boolean) {
        skipButtonEnabled = enabled
        updateControls()
    }

    /** Called by the button on the last slide. */
    open fun onDonePressed(currentFragment: Fragment?) {
    }

    /** Called by the Skip button. */
    open fun onSkipPressed(currentFragment: Fragment?) {
    }

    private fun currentFragment(): Fragment? = slides.getOrNull(pager.currentItem)

    private fun updateControls() {
        if (!::pager.isInitialized) return
        val size = (8 * resources.displayMetrics.density).toInt()
        dots.removeAllViews()
        for (i in slides.indices) {
            dots.addView(View(this).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(if (i == pager.currentItem) selectedColor else unselectedColor)
                }
            }, LinearLayout.LayoutParams(size, size).apply { setMargins(size / 2, 0, size / 2, 0) })
        }
        skipButton.visibility = if (isSkipButtonEnabled) View.VISIBLE else View.INVISIBLE
        nextButton.text = if (pager.currentItem >= slides.size - 1) "Done" else "Next"
    }
}
