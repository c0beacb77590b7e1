/*
 * Realm object holding an HTTP error code plus a justin error code and message.
 */
package com.oblevex.justin.datastore.entities

import io.realm.RealmObject

open class KeyDownloadErrorEntity : RealmObject() {
    open var httpErrorCode: Int? = null
    open var justinErrorCode: Int? = null
    open var justinErrorMessage: String? = null
}
