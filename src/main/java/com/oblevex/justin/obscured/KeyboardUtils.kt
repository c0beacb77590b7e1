package com.oblevex.justin.obscured

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Hides the soft keyboard.
 */
object KeyboardUtils {

    /** Hides the keyboard that types into [view]'s window; a null view does nothing. */
    fun hideKeyboard(view: View?) {
        if (view == null) {
            return
        }
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Hides the keyboard of [activity]'s focused view, or of its window when nothing has focus. */
    fun dismissKeyboard(activity: Activity) {
        hideKeyboard(activity.currentFocus ?: activity.window.decorView)
    }
}
