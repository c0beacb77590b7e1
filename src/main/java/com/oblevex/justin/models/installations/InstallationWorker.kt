/*
 * Carries one installation id, serialized as installationId, and bases equality, hash and text on
 * that id alone. The installationId property reads and writes the same field, and the comparison
 * is case-sensitive, unlike Installation.isSameInstallation.
 */
package com.oblevex.justin.models.installations

import com.google.gson.annotations.SerializedName

data class InstallationWorker(
    @field:SerializedName("installationId")
    var _installationId: String
) {

    var installationId: String
        get() = _installationId
        set(value) {
            _installationId = value
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InstallationWorker) return false
        if (_installationId != other._installationId) return false

        return true
    }

    override fun hashCode(): Int {
        return _installationId.hashCode()
    }

    override fun toString(): String {
        return "InstallationWorker(_installationId=$_installationId)"
    }
}
