/*
 * Shows a help page bundled with the app: the base activity is given the layout id, then onCreate
 * points its WebView at a local HTML asset.
 */
package com.oblevex.justin.ui

import android.os.Bundle
import android.webkit.WebView

import com.oblevex.justin.R

class HelpActivity : BaseActivity(false, false) {
    // Layout resource used by the base activity
    override val layoutId: Int get() {
        return R.layout.activity_help
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = findViewById<WebView>(R.id.webViewHelpText)
        webView.loadUrl("file:///android_asset/help/help.html")

    }
}
