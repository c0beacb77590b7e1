/*
 * Turns taps on RecyclerView rows into item clicks. The gesture detector sees only touches that
 * land on a row and reports true only on the up of a single tap; the listener never claims a
 * touch, so rows and scrolling still get every event.
 */
package com.oblevex.justin.obscured

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Reports a tap on a row of a RecyclerView with the row's view and adapter position. Touches
 * still reach the rows.
 */
class RecyclerClickListener(context: Context, private val listener: ItemClickListener) :
    RecyclerView.SimpleOnItemTouchListener() {

    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean = true
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val child = rv.findChildViewUnder(e.x, e.y)
        if (child != null && gestureDetector.onTouchEvent(e)) {
            val position = rv.getChildAdapterPosition(child)
            // A row that is being removed or is not laid out yet has no adapter position, so it
            // reports no click.
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(child, position)
            }
        }
        return false
    }
}
