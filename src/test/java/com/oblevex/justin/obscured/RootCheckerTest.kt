/*
 * Checks RootChecker.check against three signals, each of which alone makes it return true: a file
 * at one of the given su paths, test-keys build tags, and one installed package. isRooted keeps
 * the result of the last check.
 */
package com.oblevex.justin.obscured

import android.app.Application
import android.content.pm.PackageInfo
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import java.io.File

/** The rooted-device decision behind the splash warning. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RootCheckerTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun rootedByTestKeysSuBinaryOrRootApp() {
        // A temporary file is created and deleted at once, which gives a path that does not exist
        // until createNewFile makes the su binary appear.
        val su = File.createTempFile("su_", null).apply { delete() }
        val suPaths = listOf(su.path)
        ShadowBuild.setTags("release-keys")
        assertFalse(RootChecker.check(app, suPaths))
        assertFalse(RootChecker.isRooted)

        su.createNewFile()
        assertTrue(RootChecker.check(app, suPaths))
        assertTrue(RootChecker.isRooted)
        su.delete()

        ShadowBuild.setTags("test-keys")
        assertTrue(RootChecker.check(app, suPaths))
        // The tags are set back to release-keys so that only the installed package can make the
        // last check true.
        ShadowBuild.setTags("release-keys")

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.topjohnwu.magisk" })
        assertTrue(RootChecker.check(app, suPaths))
    }
}
