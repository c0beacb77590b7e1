/*
 * Serializable list of keys with value equality and a validity check that defers to each key's own
 * isValid.
 */
package com.oblevex.justin.models

import com.google.gson.annotations.SerializedName
import com.oblevex.justin.models.key.Key
import java.io.Serializable

class UpdateNotification : Serializable {
    @SerializedName("keys")
    var keys: ArrayList<Key>? = ArrayList()

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        // Requires the exact same runtime class, so a subclass instance never equals this one,
        // then compares the key lists element by element.
        return if (other == null || UpdateNotification::class.java != other::class.java) {
            false
        } else this.keys == (other as UpdateNotification).keys
    }

    override fun hashCode(): Int {
        return keys?.hashCode() ?: 0
    }

    /**
     * Null or empty keys count as valid; otherwise the first key whose isValid is false makes the
     * result false.
     */
    fun isValid(): Boolean {
        keys?.let {
            if (it.size == 0) {
                return true
            }

            for (key in it) {
                if (!key.isValid()) {
                    return false
                }
            }
        }

        return true
    }
}
