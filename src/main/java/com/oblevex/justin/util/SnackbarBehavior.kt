/*
 * Declares a coordinator behavior for relative layouts, with no overridden callbacks.
 */
package com.oblevex.justin.util

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout

class SnackbarBehavior(context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<RelativeLayout>()
