/*
 * Realm user record keyed by apiKey, holding its secret, its device and lists of audits and
 * installations.
 */
package com.oblevex.justin.datastore.entities

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class UserEntity : RealmObject() {
    /**
     * Primary key, so each apiKey names at most one stored user.
     */
    @PrimaryKey open var apiKey: String? = null
    open var apiSecret: String? = null
    open var device: DeviceEntity? = null
    open var audits: RealmList<AuditEntity> = RealmList()
    open var installations: RealmList<InstallationEntity> = RealmList()
}
