/*
 * Takes over touches on a TextView's clickable spans: a press on a span is consumed, and its
 * release starts the target screen from the given activity in place of the span's own action. Any
 * other touch, or any touch before the text is laid out, goes to LinkMovementMethod unchanged.
 */
package com.oblevex.justin.obscured

import android.app.Activity
import android.content.Intent
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * Lets a text's links open a screen of the app, [target], instead of their own address. Touches
 * beside the links behave as with LinkMovementMethod.
 */
class ClickableLinkMovementMethod(
    private val activity: Activity,
    private val target: Class<out Activity>
) : LinkMovementMethod() {

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action
        val layout = widget.layout
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && layout != null) {
            // Converts the touch from view to layout coordinates by removing padding and adding
            // scroll, e.g. x 100 with 20 left padding and scrollX 0 gives 80.
            val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
            val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
            val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
            if (buffer.getSpans(offset, offset, ClickableSpan::class.java).isNotEmpty()) {
                if (action == MotionEvent.ACTION_UP) {
                    activity.startActivity(Intent(activity, target))
                }
                // DOWN and UP on a span both return without calling super, so the span's own
                // onClick never runs.
                return true
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}
