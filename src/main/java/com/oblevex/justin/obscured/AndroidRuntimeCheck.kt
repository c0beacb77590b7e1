package com.oblevex.justin.obscured

object AndroidRuntimeCheck {
    val available: Boolean = false

    init {
        // the lookup result is not used; the flag stays false
        runCatching {
            // runCatching catches a missing class, so this lookup never makes init throw.
            Class.forName("android.os.Build")
        }.isSuccess
    }
}
