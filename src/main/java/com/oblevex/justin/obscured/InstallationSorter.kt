package com.oblevex.justin.obscured

import com.oblevex.justin.models.installations.Installation
import java.util.Date

/**
 * The order of the installation list at a given moment: installations whose key opens at that
 * moment (valid and not expired) come first, then the rest; each group by name, ignoring case.
 */
object InstallationSorter {

    fun withDate(installations: List<Installation>, date: Date): List<Installation> =
        installations.sortedWith(
            compareBy<Installation> { !isUsable(it, date) }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name ?: "" }
        )

    private fun isUsable(installation: Installation, date: Date): Boolean {
        val key = installation.key ?: return false
        return key.isValid && key.expirationDate.let { it == null || !date.after(it) }
    }
}
