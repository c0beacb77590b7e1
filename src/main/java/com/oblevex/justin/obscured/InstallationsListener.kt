package com.oblevex.justin.obscured

import com.oblevex.justin.models.installations.Installation

/**
 * Told by [RealmDataManager] when the stored installations change, and by the list screen when it
 * has loaded them.
 */
interface InstallationsListener {
    fun onInstallationsChanged(allInstallations: List<Installation>)

    fun onInstallationChanged(allInstallations: List<Installation>, installation: Installation)
}
