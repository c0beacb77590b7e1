/*
 * Decides, for work specs that require an unmetered network, whether the current network state
 * keeps them waiting.
 */
package com.oblevex.justin.obscured

import android.os.Build

class UnmeteredConstraintController(
    tracker: ConstraintTracker<NetworkState>
) : ConstraintController<NetworkState>(tracker) {

    override val constraintId: Int = 7

    override fun isConstrained(workSpec: WorkSpec): Boolean {
        val networkType = workSpec.constraints.requiredNetworkType
        // From Android R on, TEMPORARILY_UNMETERED also brings a spec under this constraint; on
        // earlier versions only UNMETERED does.
        return networkType == NetworkType.UNMETERED ||
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && networkType === NetworkType.TEMPORARILY_UNMETERED
    }

    override fun hasConstraint(value: NetworkState): Boolean {
        // True when disconnected, or when connected and the network is metered.
        return !value.mConnected || value.mMetered
    }
}
