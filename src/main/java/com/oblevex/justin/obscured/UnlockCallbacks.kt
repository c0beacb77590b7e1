package com.oblevex.justin.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * What [BleUnlocker] reports an opening through, on the main thread. It always reports errors;
 * an implementation that is also a [ResultCallback] gets the lock's result and one that is also a
 * [DeviceFoundCallback] hears when a lock has been found.
 */
interface UnlockCallbacks {

    fun onError(error: JustinException)
}
