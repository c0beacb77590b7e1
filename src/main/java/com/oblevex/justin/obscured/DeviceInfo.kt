package com.oblevex.justin.obscured

import android.os.Build

/**
 * The phone's model as a device registration names it.
 */
internal object DeviceInfo {

    fun current(): String = "${Build.MANUFACTURER} ${Build.MODEL}"
}
