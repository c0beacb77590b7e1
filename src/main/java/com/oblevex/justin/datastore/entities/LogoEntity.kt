/*
 * Realm object holding a logo's link, filename and md5 string.
 */
package com.oblevex.justin.datastore.entities

import io.realm.RealmObject

open class LogoEntity : RealmObject() {
    open var link: String? = null
    open var filename: String? = null
    open var md5: String? = null
}
