/*
 * Extension properties that each forward to the matching getter or setter of an entity and add no
 * logic, so reading or writing through them behaves exactly as that accessor does. The read-only
 * ones cover ids, name, download status and the header list; the rest can also be set.
 */
package com.oblevex.justin.obscured

import com.oblevex.justin.datastore.entities.AuditEntity
import com.oblevex.justin.datastore.entities.InstallationEntity
import com.oblevex.justin.datastore.entities.InstallationKeyEntity
import com.oblevex.justin.datastore.entities.InstallationWorkerEntity
import com.oblevex.justin.datastore.entities.KeyDownloadErrorEntity
import com.oblevex.justin.datastore.entities.KeyEntity
import com.oblevex.justin.datastore.entities.LogoEntity
import io.realm.RealmList
import java.util.Date

// The entities keep their fields private behind Java-style accessors; these properties give
// RealmDataManager the property view it reads and writes them through.

val AuditEntity.installationId: String?
    get() = getInstallationId()

/**
 * Shares its name with the AuditEntity property; Kotlin chooses by receiver type, so both can sit
 * in one file.
 */
val InstallationWorkerEntity.installationId: String?
    get() = getInstallationId()

val InstallationEntity.installationId: String?
    get() = getInstallationId()

val InstallationEntity.name: String?
    get() = getName()

val InstallationEntity.keyDownloadStatus: Int
    get() = getKeyDownloadStatus()

val InstallationEntity.keyHeaderList: RealmList<InstallationKeyEntity>
    get() = getKeyHeaderList()

/**
 * Each settable property passes the assigned value, null included, straight to the entity's
 * setter.
 */
var InstallationEntity.key: KeyEntity?
    get() = getKey()
    set(value) = setKey(value)

var InstallationEntity.logo: LogoEntity?
    get() = getLogo()
    set(value) = setLogo(value)

var InstallationEntity.keyDownloadError: KeyDownloadErrorEntity?
    get() = getKeyDownloadError()
    set(value) = setKeyDownloadError(value)

var InstallationEntity.createdDate: Date?
    get() = getCreatedDate()
    set(value) = setCreatedDate(value)

var InstallationEntity.lastModifiedDate: Date?
    get() = getLastModifiedDate()
    set(value) = setLastModifiedDate(value)

/**
 * The is-prefixed properties map onto isX() and setX(value), e.g. isNew to isNew() and
 * setNew(value).
 */
var InstallationEntity.isModified: Boolean
    get() = isModified()
    set(value) = setModified(value)

var InstallationEntity.isNew: Boolean
    get() = isNew()
    set(value) = setNew(value)

var InstallationEntity.isVisited: Boolean
    get() = isVisited()
    set(value) = setVisited(value)
