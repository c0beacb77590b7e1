/*
 * Fills the about screen with the app's name, launcher icon and version, all read from the package
 * manager for this app's own package. The package lookups run first and fill the nullable fields,
 * and the views are updated from those fields afterwards. The legal text gets a movement method
 * that opens LegalActivity.
 */
package com.oblevex.justin.ui

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import com.oblevex.justin.R
import com.oblevex.justin.obscured.ClickableLinkMovementMethod

/**
 * This activity shows information about the app.
 */
class AboutActivity : BaseActivity(false, false) {

    // Local variables.
    var appVersionName: String? = null
    var appVersionCode: String? = null
    var appIcon: Drawable? = null

    // Views.
    @BindView(R.id.about_name) lateinit var aboutName: TextView
    @BindView(R.id.about_picture) lateinit var aboutPicture: ImageView
    @BindView(R.id.about_version) lateinit var aboutVersion: TextView
    @BindView(R.id.legal_link_text) lateinit var legalLinkText: TextView

    override val layoutId = R.layout.activity_about

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = applicationContext
        ButterKnife.bind(this)

        // Get the app version and icon.
        val packageManager: PackageManager = context.packageManager
        val packageName = context.packageName
        var applicationInfo: ApplicationInfo? = null
        var packageInfo: PackageInfo? = null
        // If either lookup throws, the exception is swallowed and the icon and version stay null.
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0)
            packageInfo = packageManager.getPackageInfo(packageName, 0)
        } catch (e: Exception) {
        }

        appIcon = applicationInfo?.loadIcon(packageManager)
        // versionCode is an Int, so once packageInfo is present both version strings are set.
        packageInfo?.let {
            appVersionName = packageInfo?.versionName
            appVersionCode = packageInfo?.versionCode.toString()
        }

        // Update fields.
        aboutName.text = getAppName(this@AboutActivity.applicationContext)

        // Both values are needed. For example, name 1.2 and code 7 give "<label>: 1.2 (7)", where
        // the label comes from settings_activity_version.
        if (appVersionName != null && appVersionCode != null) {
            aboutVersion.text = String.format("%s: %s (%s)", context.getString(R.string.settings_activity_version), appVersionName, appVersionCode)
        } else {
            aboutVersion.text = ""
        }

        aboutPicture.setImageDrawable(appIcon)
        legalLinkText.movementMethod = ClickableLinkMovementMethod(this@AboutActivity, LegalActivity::class.java)
    }

    /**
     * Reads the label through the string resource id stored in the application info.
     */
    fun getAppName(context: Context): String {
        val res = context.resources
        return res.getString(context.applicationInfo.labelRes)
    }
}
