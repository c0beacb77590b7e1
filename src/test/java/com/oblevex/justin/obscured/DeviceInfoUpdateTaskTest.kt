/*
 * Runs DeviceInfoUpdateTask after signIn against the CloudService from CloudTest and checks when
 * it sends a device patch. The task's boolean tells whether a patch went out: false for the device
 * as just registered, true once the stored device differs from the running app, and false again
 * after that patch has updated storage.
 */
package com.oblevex.justin.obscured

import android.app.Application
import android.content.pm.PackageManager
import cloud.CloudService
import com.oblevex.justin.models.device.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceInfoUpdateTaskTest : CloudTest() {

    /**
     * get blocks up to 30 seconds for the task's boolean result and throws a TimeoutException if
     * none arrives.
     */
    private fun runTask() = DeviceInfoUpdateTask(context, keyManager, storage, prefs).execute().get(30, TimeUnit.SECONDS)

    @Test
    fun theDeviceIsPatchedWhenVersionLocaleOrSecureElementChanged() {
        signIn()
        assertFalse("registered as it is", runTask())

        // An older version, a null locale and the newly reported eSE feature are differences that
        // must all go out in one patch.
        storage.storeDevice(storage.device!!.copy(appVersion = "2.6.0", localeLanguage = null))
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_SE_OMAPI_ESE, true)
        assertTrue(runTask())

        // single() demands exactly one patch for this device, so the first run sent none.
        val patch = cloud.patches(CloudService.deviceId(PHONE)).single()
        assertEquals("2.7.9", patch.appVersion)
        assertEquals(context.resources.configuration.locale.language, patch.localeLanguage)
        assertEquals(context.resources.configuration.locale.country, patch.localeCountry)
        assertEquals(Device.SecureElementState.FOUND.value, patch.secureElementState)
        assertNull("no push token on this host", patch.registrationID)
        assertEquals("2.7.9", storage.device!!.appVersion)
        assertFalse("nothing left to send", runTask())
    }
}
