/*
 * Holds a logo's file name, md5 and link as read by Gson. Equality and hash cover all three
 * fields, and Installation compares logos in its equality, so a change in md5 or link alone makes
 * two otherwise matching installations unequal.
 */
package com.oblevex.justin.models.installations

import com.google.gson.annotations.SerializedName

data class Logo(
    @field:SerializedName("filename")
    var filename: String? = null,

    @field:SerializedName("md5")
    var md5: String? = null,

    @field:SerializedName("link")
    var link: String? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Logo) return false
        if (filename != other.filename) return false
        if (md5 != other.md5) return false
        if (link != other.link) return false

        return true
    }

    override fun hashCode(): Int {
        var result = filename?.hashCode() ?: 0
        result = 31 * result + (md5?.hashCode() ?: 0)
        result = 31 * result + (link?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Logo(filename=$filename, md5=$md5, link=$link)"
    }
}
