/*
 * Loads the Android Build class once at initialization; available records whether that succeeded.
 */
package com.oblevex.justin.obscured

object AndroidRuntimeCheck {
    val available: Boolean

    init {
        available = runCatching {
            Class.forName("android.os.Build")
        }.isSuccess
    }
}
