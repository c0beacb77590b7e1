/*
 * Animates a ProgressBar between two values by setting its progress on each animation frame,
 * interpolated linearly from start to end.
 */
package com.oblevex.justin.obscured

import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ProgressBar

internal class ProgressBarAnimation(private val progressBar: ProgressBar, private val startProgress: Float, private val endProgress: Float) : Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        super.applyTransformation(interpolatedTime, t)
        // Example: start 20 and end 80 at interpolatedTime 0.25 give 35; toInt() truncates, so
        // 35.9 would show as 35.
        val progress = startProgress + (endProgress - startProgress) * interpolatedTime
        progressBar.progress = progress.toInt()
    }
}
