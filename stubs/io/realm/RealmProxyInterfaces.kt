// Stand-in for Realm (the proxy interfaces its annotation processor generates): the accessors each entity overrides.
package io.realm

import com.oblevex.justin.datastore.entities.InstallationKeyEntity
import com.oblevex.justin.datastore.entities.KeyDownloadErrorEntity
import com.oblevex.justin.datastore.entities.KeyEntity
import com.oblevex.justin.datastore.entities.LogoEntity
import com.oblevex.justin.datastore.entities.UserEntity
import java.util.Date

/**
 * Only getters are declared here; the interfaces Realm's annotation processor generates also
 * declare a realmSet$ setter for each field.
 */
interface com_oblevex_justin_datastore_entities_AuditEntityRealmProxyInterface {
    fun `realmGet$data`(): String?
    fun `realmGet$installationId`(): String?
    fun `realmGet$version`(): String?
}

interface com_oblevex_justin_datastore_entities_DeviceEntityRealmProxyInterface {
    fun `realmGet$appVersion`(): String?
    fun `realmGet$localeCountry`(): String?
    fun `realmGet$localeLanguage`(): String?
    fun `realmGet$model`(): String?
    fun `realmGet$networkOperatorName`(): String?
    fun `realmGet$operatingSystem`(): Int
    fun `realmGet$operatingSystemRootingState`(): Int
    fun `realmGet$operatingSystemVersion`(): String?
    fun `realmGet$phoneNumber`(): String?
    fun `realmGet$registrationID`(): String?
    fun `realmGet$secureElementState`(): Int
    fun `realmGet$simOperator`(): String?
}

interface com_oblevex_justin_datastore_entities_InstallationEntityRealmProxyInterface {
    fun `realmGet$keyHeaderList`(): RealmList<InstallationKeyEntity>
    fun `realmGet$address`(): String?
    fun `realmGet$contactPhoneNumber`(): String?
    fun `realmGet$createdDate`(): Date?
    fun `realmGet$installationId`(): String?
    fun `realmGet$isModified`(): Boolean
    fun `realmGet$isNew`(): Boolean
    fun `realmGet$isVisited`(): Boolean
    fun `realmGet$key`(): KeyEntity?
    fun `realmGet$keyDownloadError`(): KeyDownloadErrorEntity?
    fun `realmGet$keyDownloadStatus`(): Int
    fun `realmGet$lastModifiedDate`(): Date?
    fun `realmGet$logo`(): LogoEntity?
    fun `realmGet$name`(): String?
    fun `realmGet$user`(): UserEntity?
}

interface com_oblevex_justin_datastore_entities_InstallationKeyEntityRealmProxyInterface {
    fun `realmGet$id`(): String?
    fun `realmGet$lastModified`(): Date?
}

interface com_oblevex_justin_datastore_entities_InstallationWorkerEntityRealmProxyInterface {
    fun `realmGet$installationId`(): String?
}
