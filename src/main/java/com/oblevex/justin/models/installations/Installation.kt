/*
 * Models one installation read by Gson, with its name, contact details, logo and keys, plus
 * client-side download state. Equality comes in layers: equivalenceWithoutDownloadStatus compares
 * id, name, address, phone, logo and the first valid key; equals adds keyDownloadStatus on top;
 * equivalenceWithVisited adds isVisited on top of equals. hashCode folds in the same fields, with
 * the status added last, so each equivalence can derive its hash from it. isSameInstallation is
 * looser still and matches ids only, ignoring case.
 */
package com.oblevex.justin.models.installations

import com.google.common.base.Equivalence
import com.oblevex.justin.models.key.Key
import com.google.gson.annotations.SerializedName
import java.util.Date

data class Installation(
    @field:SerializedName("installationId")
    private var _installationId: String,

    @field:SerializedName("name")
    var name: String? = null,

    @field:SerializedName("address")
    var address: String? = null,

    @field:SerializedName("contactPhoneNumber")
    var contactPhoneNumber: String? = null,

    @field:SerializedName("logo")
    var logo: Logo? = null,

    @field:SerializedName("keys")
    var keys: ArrayList<InstallationKey>? = null
) {
    /**
     * No-argument constructor with an empty id and every other property at its default; Gson uses
     * such a constructor when one exists.
     */
    constructor() : this("")

    var isVisited: Boolean = false

    // NEW_FLOW VARS
    var key: Key? = null
    /**
     * Like key above, keyDownloadError, the two dates and the isModified and isNew flags stay
     * outside equals, hashCode and both equivalences, so setting them never changes how an
     * installation compares or hashes.
     */
    var keyDownloadError: KeyDownloadError? = null
    var lastModified: Date? = null
    var created: Date? = null
    var isModified: Boolean = false
    var isNew: Boolean = false

    /**
     * Public view of the private backing field that carries the serialized name; reads and writes
     * go straight through to it.
     */
    var installationId: String
        get() = _installationId
        set(value) {
            _installationId = value
        }

    // Param that will be holding the status for the key installation download.
    var keyDownloadStatus = KEY_DOWNLOAD_STATUS_MISSING

    val keyHeader: InstallationKey?
        get() {
            // Only the first key counts, and only when its id is non-null and non-empty. A null or
            // empty list, or a first key whose id is "", gives null whatever the later keys hold.
            return if (keys != null && !keys?.isEmpty()!! && keys!![0].id != null && keys!![0].id!!.isNotEmpty()) {
                keys!![0]
            } else
                null
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other == null || Installation::class.java != other.javaClass) {
            return false
        }

        val that = other as Installation

        // The key download status is part of the equality.
        if (keyDownloadStatus != that.keyDownloadStatus) {
            return false
        }

        return equivalenceWithoutDownloadStatus.equivalent(this, that)
    }

    override fun hashCode(): Int {
        var result = installationId.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (address?.hashCode() ?: 0)
        result = 31 * result + (contactPhoneNumber?.hashCode() ?: 0)
        result = 31 * result + (logo?.hashCode() ?: 0)
        // Hashes keyHeader rather than the whole keys list, matching equality, which looks only at
        // the first valid key.
        result = 31 * result + (keyHeader?.hashCode() ?: 0)
        result = 31 * result + keyDownloadStatus
        return result
    }

    /**
     * Checks if the installation has the same ID, ignoring case.
     * @param that The installation
     * @return True if this and that have the same ID
     */
    fun isSameInstallation(that: Installation?): Boolean {
        if (this === that) {
            return true
        }

        if (that == null || Installation::class.java != Installation::class.java) {
            return false
        }

        // Case-insensitive match, so ids "abc" and "ABC" count as the same installation even
        // though equals says otherwise.
        return installationId.equals(that.installationId, true)
    }

    override fun toString(): String {
        return "Installation{" +
            "installationId='" + installationId + '\'' +
            ", name='" + name + '\'' +
            ", keyDownloadStatus='" + keyDownloadStatus + '\'' +
            '}'
    }

    companion object {
        val KEY_DOWNLOAD_STATUS_MISSING = 0
        val KEY_DOWNLOAD_STATUS_DOWNLOADING = 1
        val KEY_DOWNLOAD_STATUS_DOWNLOADED = 2

        /**
         * Each read builds a new Equivalence. Guava's equivalent() settles identical and null
         * arguments before it calls doEquivalent, so a and b here are never null.
         */
        val equivalenceWithoutDownloadStatus: Equivalence<Installation>
            get() = object : Equivalence<Installation>() {
                override fun doEquivalent(a: Installation, b: Installation): Boolean {
                    if (a.installationId != b.installationId) {
                        return false
                    }
                    if (a.name != b.name) {
                        return false
                    }
                    if (a.address != b.address) {
                        return false
                    }
                    if (a.contactPhoneNumber != b.contactPhoneNumber) {
                        return false
                    }
                    if (a.logo != b.logo) {
                        return false
                    }
                    return if (a.keyHeader != null) {
                        a.keyHeader == b.keyHeader
                    } else b.keyHeader == null

                }

                override fun doHash(installation: Installation): Int {
                    // hashCode adds the status last, so taking it away leaves the hash of the rest.
                    var result = installation.hashCode()
                    // Example: if the value built before the status is P, a downloaded
                    // installation hashes to P+2 and a missing one to P, and both give P here, as
                    // their equivalence needs. Int overflow wraps the same way in both steps, so
                    // the subtraction still cancels.
                    result = result - installation.keyDownloadStatus
                    return result
                }
            }

        // We have to check if it's visited too
        val equivalenceWithVisited: Equivalence<Installation>
            get() = object : Equivalence<Installation>() {
                override fun doEquivalent(a: Installation, b: Installation): Boolean {
                    if (a.isVisited != b.isVisited) {
                        return false
                    }
                    return a == b
                }

                override fun doHash(installation: Installation): Int {
                    var result = installation.hashCode()
                    // Same fold as hashCode: an unvisited installation gets 31 times its
                    // equals-hash, and a visited one gets that plus 1.
                    result = 31 * result + if (installation.isVisited) 1 else 0
                    return result
                }
            }
    }
}
