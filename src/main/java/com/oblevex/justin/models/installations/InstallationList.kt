/*
 * Wraps the installations under the JSON field items. Equality defers to list equality, which
 * compares each Installation in order with its own equals, and a null list hashes to 0.
 */
package com.oblevex.justin.models.installations

import com.google.gson.annotations.SerializedName

data class InstallationList(
    @field:SerializedName("items")
    var items: ArrayList<Installation>? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InstallationList) return false
        if (items != other.items) return false

        return true
    }

    override fun hashCode(): Int {
        return items.hashCode()
    }

    override fun toString(): String {
        return "InstallationList(items=$items)"
    }
}
