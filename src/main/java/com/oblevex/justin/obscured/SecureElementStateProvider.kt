package com.oblevex.justin.obscured

import android.content.Context
import android.content.pm.PackageManager
import com.oblevex.justin.models.device.Device

/**
 * Tells the service whether the phone has an embedded secure element, as a
 * [Device.SecureElementState] value.
 */
internal class SecureElementStateProvider private constructor(private val context: Context) {

    val secureElementState: Int
        get() = if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_SE_OMAPI_ESE)) {
            Device.SecureElementState.FOUND.value
        } else {
            Device.SecureElementState.MISSING.value
        }

    companion object {
        fun getInstance(context: Context): SecureElementStateProvider = SecureElementStateProvider(context.applicationContext)
    }
}
