package com.oblevex.justin.datastore.entities

import com.oblevex.justin.obscured.RealmList
import com.oblevex.justin.obscured.RealmObject

open class UserEntity : RealmObject() {
    open var apiKey: String? = null
    open var apiSecret: String? = null
    open var device: DeviceEntity? = null
    /**
     * The lists start empty, not null, so they can be appended to directly.
     */
    open var audits: RealmList<AuditEntity> = RealmList()
    open var installations: RealmList<InstallationEntity> = RealmList()
}
