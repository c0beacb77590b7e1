/*
 * Describes a failed key download by an HTTP error code and an error code and message, each
 * optional. equals and hashCode cover all three fields, and with all three null the hash is 0.
 * Installation keeps one in keyDownloadError but leaves it out of its own equality.
 */
package com.oblevex.justin.models.installations

data class KeyDownloadError(
    var httpErrorCode: Int? = null,
    var justinErrorCode: Int? = null,
    var justinErrorMessage: String? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KeyDownloadError) return false
        if (httpErrorCode != other.httpErrorCode) return false
        if (justinErrorCode != other.justinErrorCode) return false
        if (justinErrorMessage != other.justinErrorMessage) return false

        return true
    }

    override fun hashCode(): Int {
        var result = httpErrorCode?.hashCode() ?: 0
        result = 31 * result + (justinErrorCode?.hashCode() ?: 0)
        result = 31 * result + (justinErrorMessage?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "KeyDownloadError(httpErrorCode=$httpErrorCode, justinErrorCode=$justinErrorCode, justinErrorMessage=$justinErrorMessage)"
    }
}
