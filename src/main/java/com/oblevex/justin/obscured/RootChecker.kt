package com.oblevex.justin.obscured

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

/**
 * Tells whether the phone is rooted: a system built with test keys, an `su` binary in one of the
 * usual places, or an installed root manager app. [check] decides; [isRooted] keeps the last
 * answer for the splash screen.
 */
object RootChecker {

    private val SU_PATHS = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/su",
        "/system/bin/.ext/su", "/system/xbin/daemonsu", "/system/sd/xbin/su", "/system/bin/failsafe/su",
        "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk"
    )

    private val ROOT_PACKAGES = listOf(
        "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su",
        "com.noshufou.android.su.elite", "com.koushikdutta.superuser", "com.thirdparty.superuser",
        "com.yellowes.su", "com.kingroot.kinguser", "com.kingo.root"
    )

    /** The answer of the last [check]; false before the first. */
    @Volatile
    var isRooted: Boolean = false
        private set

    /** Looks at the phone and stores the answer in [isRooted]. [suPaths] are the `su` places. */
    fun check(context: Context, suPaths: List<String> = SU_PATHS): Boolean {
        isRooted = Build.TAGS?.contains("test-keys") == true ||
            suPaths.any { File(it).exists() } ||
            ROOT_PACKAGES.any { isInstalled(context.packageManager, it) }
        return isRooted
    }

    private fun isInstalled(packageManager: PackageManager, packageName: String): Boolean = try {
        packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
