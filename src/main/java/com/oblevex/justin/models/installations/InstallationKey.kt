/*
 * Holds a key's id and last-modified date, read by Gson from JSON fields of those names. Equality
 * and hash cover both fields, so the same id with a newer date is a different key, and the
 * keyHeader comparison in Installation sees that change.
 */
package com.oblevex.justin.models.installations

import com.google.gson.annotations.SerializedName
import java.util.Date

data class InstallationKey(
    @field:SerializedName("id")
    var id: String? = null,

    @field:SerializedName("lastModified")
    var lastModified: Date? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InstallationKey) return false
        if (id != other.id) return false
        if (lastModified != other.lastModified) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (lastModified?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "InstallationKey(id=$id, lastModified=$lastModified)"
    }
}
