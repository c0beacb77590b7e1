package com.oblevex.justin.ui.views

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View.MeasureSpec
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView that shrinks its text, down to [minTextSize], until it fits its width, its height and
 * its maxLines. The size set through [setTextSize] (or the layout) is the largest one it uses;
 * [resetTextSize] goes back to it, for rows that are bound again.
 */
class AutoResizeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /** The size the text starts from, in pixels. */
    private var maxTextSize = textSize

    /** The smallest size the text is shrunk to, in pixels. */
    var minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8f, resources.displayMetrics)

    private var needsResize = true
    private var fittedWidth = -1
    private var fittedHeight = -1

    override fun setTextSize(unit: Int, size: Float) {
        super.setTextSize(unit, size)
        maxTextSize = textSize
        needsResize = true
    }

    /** Puts the text back at its full size; the next measure shrinks it again if needed. */
    fun resetTextSize() {
        if (maxTextSize > 0) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize)
        }
        needsResize = true
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        needsResize = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The size is chosen before the TextView measures itself, so its height follows the new size.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            val width = MeasureSpec.getSize(widthMeasureSpec) - compoundPaddingLeft - compoundPaddingRight
            val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
                MeasureSpec.getSize(heightMeasureSpec) - compoundPaddingTop - compoundPaddingBottom else 0
            if (needsResize || width != fittedWidth || height != fittedHeight) {
                resizeText(width, height)
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Picks the largest size from the full size down to [minTextSize] at which the text fits [width],
     * takes at most maxLines lines and, when [height] is above 0, fits that height.
     */
    private fun resizeText(width: Int, height: Int) {
        val content = text
        if (content.isNullOrEmpty() || width <= 0 || maxTextSize <= 0) {
            return
        }
        needsResize = false
        fittedWidth = width
        fittedHeight = height
        val paint = TextPaint(paint)
        var size = maxTextSize
        while (size > minTextSize) {
            paint.textSize = size
            @Suppress("DEPRECATION")
            val layout = StaticLayout(content, paint, width, Layout.Alignment.ALIGN_NORMAL,
                lineSpacingMultiplier, lineSpacingExtra, includeFontPadding)
            val fitsLines = maxLines <= 0 || layout.lineCount <= maxLines
            val fitsHeight = height <= 0 || layout.height <= height
            if (fitsLines && fitsHeight) {
                break
            }
            size = maxOf(size - 1f, minTextSize)
        }
        if (size != textSize) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        }
    }
}
