/*
 * Hosts the app's preference screen in a framework PreferenceActivity, while an AppCompatDelegate
 * supplies content views, menus and a Toolbar action bar. Content-view and lifecycle calls are
 * forwarded to the delegate, which is created lazily on first use. The general preference fragment
 * builds the settings from XML and drops the host card emulation switch on devices without that
 * feature. The activity listens to the default shared preferences from onCreate to onDestroy and
 * passes changes of the HCE unlock setting to HceServiceController.
 */
package com.oblevex.justin.ui

import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.preference.SwitchPreference
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import com.oblevex.justin.R
import com.oblevex.justin.obscured.HceServiceController
import androidx.core.app.NavUtils

/**
 * Preference screen that shows an [androidx.appcompat.widget.Toolbar] through an AppCompat delegate.
 */
class SettingsActivity : PreferenceActivity(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Backing store for delegate; stays null until the first access.
     */
    private var delegateField: AppCompatDelegate? = null

    /**
     * Creates the delegate once and then returns the same instance, so every forwarded call acts
     * on one delegate.
     */
    private val delegate: AppCompatDelegate
        get() {
            if (delegateField == null) {
                delegateField = AppCompatDelegate.create(this, null)
            }
            return delegateField!!
        }

    private val supportActionBar: ActionBar?
        get() = delegate.supportActionBar

    private fun setSupportActionBar(toolbar: Toolbar) {
        delegate.setSupportActionBar(toolbar)
    }

    // Forwarding to the AppCompat delegate
    override fun addContentView(view: View, params: ViewGroup.LayoutParams) {
        delegate.addContentView(view, params)
    }

    override fun getMenuInflater(): MenuInflater {
        return delegate.menuInflater
    }

    override fun invalidateOptionsMenu() {
        delegate.invalidateOptionsMenu()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        delegate.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The view factory and delegate.onCreate must run before super.onCreate so AppCompat can
        // take over view inflation for this activity.
        delegate.installViewFactory()
        delegate.onCreate(savedInstanceState)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                .replace(android.R.id.content, GeneralPreferenceFragment())
                .commit()
        }

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        sharedPref.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate.onDestroy()
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        delegate.onPostCreate(savedInstanceState)

        val contentView = findViewById<ViewGroup>(android.R.id.content)
        // The toolbar is placed in the parent of the content container; if that parent is not a
        // ViewGroup, no toolbar is added.
        val root = (contentView?.parent as? ViewGroup)

        if (root != null) {
            // Inflated with attachToRoot false, so it is added by hand below; a layout whose root
            // is not a Toolbar is skipped.
            val tb = (LayoutInflater.from(this).inflate(R.layout.toolbar, root, false) as? Toolbar)

            if (tb != null) {
                setSupportActionBar(tb)
                tb.setNavigationOnClickListener { NavUtils.navigateUpFromSameTask(this@SettingsActivity) }

                // Index 0 puts the toolbar before the content so it is drawn at the top.
                root.addView(tb, 0)

                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
            }
        }

        delegate.onPostCreate(savedInstanceState)
    }

    override fun onPostResume() {
        super.onPostResume()
        delegate.onPostResume()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences == null || key == null) {
            return
        }
        when (key) {
            "pref_hce_unlock_required" -> {
                // A missing value reads as true, so the unlock requirement defaults to on.
                val unlockRequired = sharedPreferences.getBoolean(key, true)
                HceServiceController.setUnlockRequired(unlockRequired)
            }
            else -> {
            }
        }
    }

    override fun onStop() {
        super.onStop()
        delegate.onStop()
    }

    /**
     * Forwarding the title lets the delegate's action bar, here the toolbar, show it.
     */
    override fun onTitleChanged(title: CharSequence, color: Int) {
        super.onTitleChanged(title, color)
        delegate.setTitle(title)
    }

    override fun setContentView(@LayoutRes layoutResID: Int) {
        delegate.setContentView(layoutResID)
    }

    override fun setContentView(view: View) {
        delegate.setContentView(view)
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        delegate.setContentView(view, params)
    }


    class GeneralPreferenceFragment : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.pref_general)

            val hceSetting = findPreference("pref_hce_unlock_required") as SwitchPreference
            // Devices without NFC host card emulation lose the switch entirely rather than seeing
            // it disabled.
            if (activity.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                hceSetting.isEnabled = true
            } else {
                preferenceScreen.removePreference(hceSetting)
            }
        }
    }
}
