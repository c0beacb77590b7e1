package com.oblevex.justin.obscured

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.DrawableRes

/**
 * Shows an opening's outcome as an icon over whatever is on screen (a short toast).
 */
object HudNotifier {

    @Suppress("DEPRECATION") // a toast's own view is the only way to show an icon alone
    fun show(context: Context, @DrawableRes icon: Int) {
        val appContext = context.applicationContext
        Handler(Looper.getMainLooper()).post {
            Toast(appContext).apply {
                view = ImageView(appContext).apply { setImageResource(icon) }
                duration = Toast.LENGTH_SHORT
            }.show()
        }
    }
}
