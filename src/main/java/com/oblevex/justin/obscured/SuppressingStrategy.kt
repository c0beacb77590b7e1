/*
 * Attaches a suppressed exception to its cause, using either the platform method or the base
 * strategy. The choice depends on an SDK level that is read once by reflection.
 */
package com.oblevex.justin.obscured

/**
 * Uses the platform's suppressed exceptions when the Android SDK level is unknown or at least 19.
 */
open class SuppressingStrategy : ExceptionStrategy() {

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isAtLeastSdk(19)) cause.addSuppressed(exception) else
            super.addSuppressed(cause, exception)
    }

    fun isAtLeastSdk(apiLevel: Int): Boolean {
        // An unknown level counts as new enough, so a null sdkInt gives true.
        return BuildVersion.sdkInt?.let { it >= apiLevel } ?: true
    }

    object BuildVersion {
        @JvmField
        val sdkInt: Int?

        init {
            val version = runCatching {
                val clazz = Class.forName("android.os.Build\$VERSION")
                clazz.getField("SDK_INT").get(null) as? Int
            }.getOrNull()
            // A zero or negative value, a field that is not an Int, or any reflection failure
            // leaves sdkInt null. For example, it is null on a plain JVM without android.os.Build.
            sdkInt = version.takeIf { it?.let { i -> i > 0 } ?: false }
        }
    }
}
