/*
 * Persists and reads back the app's local state in Realm: the stored credential and its user, the
 * device, installations with their key headers, logos, keys and download errors, audits and
 * installation workers. Most reads first resolve the current user by loading the stored credential
 * and matching its apiKey, so almost every installation or audit operation returns null, -1 or
 * nothing once no valid credential is stored. Incoming installations are converted against the
 * stored ones with Guava's Maps.difference, which sorts ids into insert, modify and delete sets
 * that are then written inside one transaction. After a successful commit, changes are announced
 * to the optional listener and as local broadcasts.
 */
package com.oblevex.justin.obscured

import android.content.Context
import android.content.Intent

import com.google.common.base.Equivalence
import com.google.common.collect.MapDifference
import com.google.common.collect.Maps
import com.oblevex.justin.datastore.entities.AuditEntity
import com.oblevex.justin.datastore.entities.DeviceEntity
import com.oblevex.justin.datastore.entities.InstallationEntity
import com.oblevex.justin.datastore.entities.InstallationKeyEntity
import com.oblevex.justin.datastore.entities.InstallationWorkerEntity
import com.oblevex.justin.datastore.entities.KeyDownloadErrorEntity
import com.oblevex.justin.datastore.entities.KeyEntity
import com.oblevex.justin.datastore.entities.LogoEntity
import com.oblevex.justin.datastore.entities.UserEntity
import com.oblevex.justin.models.device.Device
import com.oblevex.justin.models.installations.Installation
import com.oblevex.justin.models.installations.InstallationKey
import com.oblevex.justin.models.installations.InstallationWorker
import com.oblevex.justin.models.key.Audit
import com.oblevex.justin.models.key.Key
import com.oblevex.justin.models.user.Credential

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.realm.Realm

import java.util.ArrayList
import java.util.Date

import org.slf4j.LoggerFactory

/**
 * Each operation opens its own Realm from the DatabaseManager and closes it before returning, so
 * entities never leave a method; callers only receive unmanaged models built through the
 * EntityMapper.
 */
class RealmDataManager(private val database: DatabaseManager, private val mapper: EntityMapper, private val prefUtils: AppPreferences) {

    private val logger = LoggerFactory.getLogger(RealmDataManager::class.java)

    /**
     * Optional callback, told synchronously about installation changes just before the matching
     * local broadcast is sent; deletions are reported only by broadcast.
     */
    var listener: InstallationsListener? = null

    /**
     * Replaces the whole set of stored workers: existing rows are deleted and one row per incoming
     * worker is created in the same transaction, so a failure leaves the old set in place.
     */
    fun storeInstallationWorkers(installWorkers: List<InstallationWorker>) {
        database.getRealm().use { realm ->
            try {
                realm.executeTransaction { internalRealm ->
                    internalRealm.delete(InstallationWorkerEntity::class.java)
                    for (installWorker in installWorkers) {
                        // Only the installationId is written, as the primary key; two workers with
                        // the same id make createObject throw, which aborts the transaction and
                        // ends up in the log below.
                        internalRealm.createObject(InstallationWorkerEntity::class.java, installWorker.installationId)
                    }
                }
            } catch (err: Exception) {
                // Errors are only logged, so callers cannot tell whether the replacement happened.
                logger.error("Error setting Installation Workers: " + err.localizedMessage)
            }
        }
    }

    /**
     * Stores an audit by appending it to the current user's audit list; an audit is only reachable
     * through a user.
     */
    fun storeAudit(audit: Audit) {
        database.getRealm().use { realm ->
            realm.executeTransaction { internalRealm ->
                val auditEntity = AuditEntity()
                // With no stored credential or no matching user, this is null and the mapped audit
                // is never added, so nothing is written.
                val userEntity = getCurrentUser(internalRealm)
                mapper.mapInto(audit, auditEntity)
                // Adding an unmanaged object to a managed RealmList copies it into the Realm
                // inside this transaction.
                userEntity?.audits?.add(auditEntity)
            }
        }
    }

    /**
     * Deletes the current user's audits for one installation, together with every audit whose
     * installationId is null.
     */
    fun deleteAuditsForInstallation(installationId: String) {
        database.getRealm().use { realm ->
            realm.executeTransaction { internalRealm ->
                val userEntity = getCurrentUser(internalRealm)
                // filter builds a separate list first, so deleting entities does not change the
                // list being walked; with no user nothing is deleted.
                userEntity?.audits?.let { audits ->
                    audits
                        .filter { it.installationId == null || it.installationId == installationId }
                        .forEach(AuditEntity::deleteFromRealm)
                }
            }
        }
    }

    /**
     * Only closes the database through DatabaseManager; no entities are deleted here.
     */
    fun clearDatabase() {
        database.close()
    }

    /**
     * Given Credential data stores them into local store
     * @param credential                [com.oblevex.justin.models.user.Credential] to store
     */
    fun storeCredentials(credential: Credential): Boolean {
        // Returns true only when the transaction has completed; any exception, including one from
        // the mapper, is logged and yields false.
        logger.info("storeCredentials - init")
        try {
            database.getRealm().use { realm ->
                realm.executeTransaction { internalRealm ->
                    val currentDevice = internalRealm.where(DeviceEntity::class.java).findFirst()
                    // The stored device is mapped to an unmanaged model before deleteAll, because
                    // deleteAll invalidates the managed DeviceEntity and it could no longer be
                    // read afterwards.
                    val mappedDevice: Device? = run {
                        currentDevice ?: return@run null
                        mapper.map(currentDevice, Device::class.java)
                    }
                    // Wipes every object in the Realm, including installations, audits and
                    // workers, so storing credentials always starts from an empty store with a
                    // single user.
                    internalRealm.deleteAll()
                    // apiKey is the user's primary key; findUser later finds the user by this same
                    // field.
                    val userEntity = internalRealm.createObject(UserEntity::class.java, credential.apiKey)
                    userEntity.apiSecret = credential.apiSecret
                    // The previous device, if there was one, is recreated and attached to the new
                    // user, so it is the only data that survives the reset.
                    mappedDevice?.let {
                        val currentDeviceInstance = DeviceEntity()
                        mapper.mapInto(it, currentDeviceInstance)
                        userEntity.device = internalRealm.copyToRealm(currentDeviceInstance)
                    }
                }
                logger.info("storeCredentials - Credentials successfully stored")
                return true
            }
        } catch (err: Exception) {
            // executeTransaction has already cancelled the transaction before the exception
            // arrives here, so no partial reset remains.
            logger.error("storeCredentials - Error: " + err.localizedMessage)
        }
        return false
    }

    /**
     * Copies the device into the Realm as a new DeviceEntity and, when a valid current user
     * exists, makes it that user's device; without a user it stays unlinked and is then only found
     * by getStoredDevice.
     */
    fun storeDevice(device: Device) {
        database.getRealm().use { realm ->
            realm.executeTransaction { internalRealm ->
                val currentDeviceInstance = DeviceEntity()
                mapper.mapInto(device, currentDeviceInstance)
                val generatedDeviceEntity: DeviceEntity = internalRealm.copyToRealm(currentDeviceInstance)
                val userEntity = getCurrentUser(internalRealm)
                if (userEntity != null && userEntity.isValid) {
                    userEntity.device = generatedDeviceEntity
                }
            }
        }
    }

    /**
     * Stores all the Installations passed into the database
     * @param installations     List of Installations to save
     */
    fun storeInstallations(installations: List<Installation>, notifyUpdate: Boolean): List<Installation>? {
        logger.info("storeInstallations - init")
        // The transaction is driven by hand so values computed inside it can be used after the
        // commit; the finally block cancels any transaction still open (early return, exception)
        // and closes the Realm.
        val realm = database.getRealm()
        try {
            var anyUpdates = false
            realm.beginTransaction()
            val userEntity = getCurrentUser(realm)
            // Returning here leaves the transaction open, and the finally block cancels it.
            if (userEntity == null) {
                logger.info("storeInstallations - user doesn't exist")
                return null
            }
            val allExistingInstallations = userEntity.installations

            for (install in installations) {
                logger.debug("storeInstallations - Incoming {} {}", install.name, install.keyDownloadStatus)
            }
            for (installationEntity in allExistingInstallations) {
                logger.debug("storeInstallations PRE - InstallationEntity {} {}", installationEntity.name, installationEntity.keyDownloadStatus)
            }

            // Managed entities by id, used later to find the row to modify; a null installationId
            // makes !! throw, and the catch then returns null.
            val existingInstallationsMap = allExistingInstallations.associate { it.installationId!! to it }

            // Stored rows are turned into models with their key headers so that they can be
            // compared with incoming models through Installation equality.
            val existingInstallationsObtainedMap = allExistingInstallations.map {
                val obtainedInstallation = mapper.map(it, Installation::class.java)
                if (!it.keyHeaderList.isEmpty()) {
                    val keys = ArrayList<InstallationKey>()
                    for (key in it.keyHeaderList) {
                        val installationKey = InstallationKey()
                        mapper.mapInto(key, installationKey)
                        keys.add(installationKey)
                    }
                    obtainedInstallation.keys = keys
                }
                it.installationId!! to obtainedInstallation
            }.toMap()

            // associate keeps the last model when two incoming installations share an id.
            val newInstallationsMap = installations.associate { it.installationId to it }
            // Example: stored {A, B}, incoming {B', C} with B' not equal to B gives C only on the
            // right (insert), B in entriesDiffering (modify) and A only on the left (delete).
            var diff = Maps.difference(existingInstallationsObtainedMap, newInstallationsMap)
            val entriesNewToInsert = diff.entriesOnlyOnRight()
            val entriesToModify = diff.entriesDiffering()
            val entriesToDelete = diff.entriesOnlyOnLeft()

            // anyUpdates is set as soon as any id is inserted, modified or deleted; every changed
            // row gets the same timestamp.
            if (!(entriesToDelete.isEmpty() && entriesNewToInsert.isEmpty() && entriesToModify.isEmpty())) {
                anyUpdates = true
                val currentDate = Date(System.currentTimeMillis())
                for ((key, value) in entriesToDelete) {
                    // Deletion queries all InstallationEntity rows with this id, not just the
                    // user's list, and each match is removed through its own cascadeDelete.
                    val installationsToDeleteFromDB = realm.where(InstallationEntity::class.java).equalTo("installationId", key).findAll()
                    for (installDeleteItem in installationsToDeleteFromDB) {
                        // The deletion broadcast is sent here, inside the open transaction; if a
                        // later step fails and the transaction is cancelled, receivers have
                        // already been told.
                        installDeleteItem.cascadeDelete()
                    }
                    // notify the deletion right away
                    sendSingleInstallationDeletedBroadcast(value.installationId)
                }

                // Each new id becomes a row flagged new and not visited, with created and modified
                // dates both set to now.
                for ((_, value) in entriesNewToInsert) {
                    val newInstallationItemToInsert = realm.createObject(InstallationEntity::class.java, value.installationId)

                    // A key is only stored when a logo is present and the key reports itself
                    // valid; a valid key without a logo is not written.
                    if (value.logo != null) {
                        val logoEntity: LogoEntity = realm.createObject(LogoEntity::class.java)
                        mapper.mapInto(value.logo, logoEntity)

                        if (value.key != null && value.key!!.isValid()) {
                            val keyEntity: KeyEntity = realm.createObject(KeyEntity::class.java)
                            mapper.mapInto(value.key, keyEntity)
                            newInstallationItemToInsert.key = keyEntity
                        }
                        newInstallationItemToInsert.logo = logoEntity
                    }
                    // The key-header list is rebuilt from the incoming keys; a fresh row has an
                    // empty list, so clearing it first has no effect on insert.
                    if (value.keys != null && !value.keys!!.isEmpty()) {
                        newInstallationItemToInsert.keyHeaderList.deleteAllFromRealm()
                        for (keyHead in value.keys!!) {
                            val keyHeadEntity: InstallationKeyEntity = realm.createObject(InstallationKeyEntity::class.java)
                            mapper.mapInto(keyHead, keyHeadEntity)
                            newInstallationItemToInsert.keyHeaderList.add(keyHeadEntity)
                        }
                    } else {
                        newInstallationItemToInsert.keyHeaderList.deleteAllFromRealm()
                    }

                    // The scalar fields are mapped after the relations have been set, and the
                    // flags and dates below are applied after the mapping so they override
                    // whatever the mapper wrote.
                    mapper.mapInto(value, newInstallationItemToInsert)
                    newInstallationItemToInsert.createdDate = currentDate
                    newInstallationItemToInsert.lastModifiedDate = currentDate
                    newInstallationItemToInsert.isNew = true
                    newInstallationItemToInsert.isVisited = false

                    userEntity.installations.add(newInstallationItemToInsert)
                    logger.debug("storeInstallations - Added new installation(s)")
                }

                // rightValue is the incoming model and leftValue is the model built from the
                // stored row.
                for ((_, value) in entriesToModify) {
                    val modifyEntry = value.rightValue()
                    val modifyEntryBase = value.leftValue()
                    logger.debug("Modifying incoming {}", modifyEntry)

                    // Every differing id came from the left map, so this lookup finds the managed
                    // row for it.
                    val modifyItemInDB = existingInstallationsMap[modifyEntry!!.installationId] as InstallationEntity
                    logger.debug("Modifying actual db {} {}", modifyItemInDB.name, modifyItemInDB.keyDownloadStatus)
                    var existingKey = modifyItemInDB.key

                    // A valid incoming key updates the stored KeyEntity in place, or creates one
                    // if there is none.
                    if (modifyEntry.key != null && modifyEntry.key!!.isValid()) {
                        if (existingKey == null) {
                            existingKey = realm.createObject(KeyEntity::class.java)
                        }
                        mapper.mapInto(modifyEntry.key, existingKey)
                    } else {
                        // a stored key without image is dropped
                        if (existingKey != null && existingKey.image == null) {
                            // The key is only detached from the reference kept here; the KeyEntity
                            // row itself is not deleted in this method.
                            existingKey = null
                        }
                    }

                    // A missing logo in the incoming model clears the link to the stored logo.
                    if (modifyEntry.logo != null) {
                        var logoEntity = modifyItemInDB.logo
                        if (logoEntity == null) {
                            logoEntity = realm.createObject(LogoEntity::class.java)
                        }
                        mapper.mapInto(modifyEntry.logo, logoEntity)
                        modifyItemInDB.logo = logoEntity
                    } else {
                        modifyItemInDB.logo = null
                    }

                    // Stored key headers are always dropped, and are rebuilt only when the
                    // incoming model carries keys.
                    if (modifyEntry.keys != null && !modifyEntry.keys!!.isEmpty()) {
                        modifyItemInDB.keyHeaderList.deleteAllFromRealm()
                        for (keyHead in modifyEntry.keys!!) {
                            val keyHeadEntity: InstallationKeyEntity = realm.createObject(InstallationKeyEntity::class.java)
                            mapper.mapInto(keyHead, keyHeadEntity)
                            modifyItemInDB.keyHeaderList.add(keyHeadEntity)
                        }
                    } else {
                        // delete key headers from db (if any) because they are no longer present in the modified installation object.
                        modifyItemInDB.keyHeaderList.deleteAllFromRealm()
                    }

                    // When the incoming model has no key but a stored key was retained, that key
                    // is copied into the incoming model so the comparison and mapping below see
                    // the kept key; this changes the caller's Installation object.
                    if (modifyEntry.key == null && existingKey != null) {
                        val keptKey = Key()
                        mapper.mapInto(existingKey, keptKey)
                        modifyEntry.key = keptKey
                    }

                    // True when the two models differ only in key download status, as defined by
                    // Installation.equivalenceWithoutDownloadStatus.
                    val equivalent = Installation.equivalenceWithoutDownloadStatus.equivalent(modifyEntry, modifyEntryBase)

                    // keep the visited flag when only the download status changed
                    if (modifyItemInDB.isVisited && equivalent) {
                        // Example: stored row visited, incoming differs only in download status,
                        // so visited stays true; any other difference lets the incoming flag win.
                        modifyEntry.isVisited = true
                    }

                    // isModified and isNew are set after mapping so they reflect this update
                    // regardless of the model's values.
                    mapper.mapInto(modifyEntry, modifyItemInDB)
                    modifyItemInDB.lastModifiedDate = currentDate
                    modifyItemInDB.isModified = true
                    modifyItemInDB.isNew = false

                    // The key relation is set last, so the kept, updated or dropped key decides
                    // the final value even if the mapping above changed it.
                    modifyItemInDB.key = existingKey
                    logger.debug("Modifying actual post db  {} {}", modifyItemInDB.name, modifyItemInDB.keyDownloadStatus)
                }
            }

            for (installationEntity in allExistingInstallations) {
                logger.debug("storeInstallations POST - InstallationEntity {} {}", installationEntity.name, installationEntity.keyDownloadStatus)
            }
            // Only after this commit do the changes become visible to other Realm instances.
            realm.commitTransaction()

            // The models are built while the Realm is still open, since the finally block closes
            // it and the entities would then be unreadable.
            val allInstallsPost = convertToInstallations(userEntity.installations)

            // Deletions and insertions count as global changes and force the broadcast;
            // modifications alone are broadcast only when notifyUpdate is set.
            var globalUpdating = if (entriesToDelete.isEmpty() && entriesNewToInsert.isEmpty()) {
                false
            } else {
                true
            }

            if (anyUpdates) {
                // here we pack the entries to insert and modify in a list for the ui thread immediate update
                val entriesToInsertVals = ArrayList(entriesNewToInsert.values)
                for (modifyItemInDb in entriesToModify.values) {
                    entriesToInsertVals.add(modifyItemInDb.rightValue())
                }

                // Example: notifyUpdate false and only one id modified gives no broadcast, but
                // that model is still returned.
                if (notifyUpdate || globalUpdating) {
                    sendInstallationsUpdatedBroadcast(allInstallsPost, entriesToInsertVals)
                }
                // Return values: the changed models when anything was written, an empty list when
                // nothing changed, and null for a missing user or any error.
                return entriesToInsertVals
            } else {
                if (globalUpdating) {
                    return null
                } else {
                    // nothing changed
                    return ArrayList()
                }
            }
        } catch (err: Exception) {
            // Any failure, including a mapping or !! error, yields null, and the finally block
            // cancels the uncommitted transaction.
            logger.error("storeInstallations - Error: " + err.localizedMessage, err)
            return null
        } finally {
            // Still true after an early return or an exception, never after a successful commit.
            if (realm.isInTransaction) {
                realm.cancelTransaction()
            }
            realm.close()
        }
    }

    /**
     * Equivalence that treats any two distinct installations as different, so Maps.difference puts
     * every id present on both sides into entriesDiffering.
     */
    class InstallationNeverEquivalent : Equivalence<Installation>() {
        /**
         * Guava calls this only for two distinct non-null references; the same reference is
         * treated as equivalent before reaching here.
         */
        public override fun doEquivalent(a: Installation, b: Installation): Boolean {
            return false
        }

        /**
         * A constant hash is consistent with never being equivalent.
         */
        public override fun doHash(t: Installation): Int {
            return 0
        }
    }

    /**
     * Inserts or updates one installation and never deletes others; it returns the installation
     * count after the commit when something changed, 0 when nothing changed, and -1 when there is
     * no user or an error occurs.
     */
    fun storeSingleInstallation(installation: Installation, checkVisited: Boolean = true, notifyUpdate: Boolean = true): Int {
        logger.info("storeSingleInstallation - init")
        val realm = database.getRealm()
        try {
            var anyUpdates = false
            realm.beginTransaction()
            val userEntity = getCurrentUser(realm)

            if (userEntity == null) {
                logger.info("storeSingleInstallation - user doesn't exist")
                // The finally block cancels the transaction opened above.
                return -1
            }

            val allExistingInstallations = userEntity.installations

            for (installationEntity in allExistingInstallations) {
                logger.debug("storeSingleInstallation PRE - InstallationEntity {} {}", installationEntity.name, installationEntity.keyDownloadStatus)
            }

            val existingInstallationsMap = allExistingInstallations.associate { it.installationId!! to it }

            // Unlike storeInstallations, the stored key is also mapped into the models, so the
            // chosen equivalence compares keys as well.
            val existingInstallationsObtainedMap = allExistingInstallations.map {
                val obtainedInstallation = mapper.map(it, Installation::class.java)
                if (!it.keyHeaderList.isEmpty()) {
                    val keys = ArrayList<InstallationKey>()
                    for (key in it.keyHeaderList) {
                        val installationKey = InstallationKey()
                        mapper.mapInto(key, installationKey)
                        keys.add(installationKey)
                    }
                    obtainedInstallation.keys = keys
                }
                if (it.key != null) {
                    val obtainedKey = mapper.map(it.key!!, Key::class.java)
                    obtainedInstallation.key = obtainedKey
                }
                it.installationId!! to obtainedInstallation
            }.toMap()

            // Only this one id is on the right side, so stored installations missing from it end
            // up only on the left and are ignored, not deleted.
            val newInstallationsMap = mapOf(Pair(installation.installationId, installation))

            val diff: MapDifference<String, Installation>

            // Which equivalence decides "modified": with notifyUpdate any existing id counts as
            // modified; otherwise equivalenceWithVisited when checkVisited is set, or
            // equivalenceWithoutDownloadStatus, under which a change of download status alone is
            // not written.
            if (notifyUpdate) {
                diff = Maps.difference(existingInstallationsObtainedMap, newInstallationsMap, InstallationNeverEquivalent())
            } else {
                if (checkVisited) {
                    diff = Maps.difference(existingInstallationsObtainedMap, newInstallationsMap, Installation.equivalenceWithVisited)
                } else {
                    diff = Maps.difference(existingInstallationsObtainedMap, newInstallationsMap, Installation.equivalenceWithoutDownloadStatus)
                }
            }

            // Deletions are not read because this method only adds or updates.
            val entriesNewToInsert = diff.entriesOnlyOnRight()
            val entriesToModify = diff.entriesDiffering()

            if (!(entriesNewToInsert.isEmpty() && entriesToModify.isEmpty())) {
                anyUpdates = true
                val currentDate = Date(System.currentTimeMillis())

                for ((_, value) in entriesNewToInsert) {
                    val newInstallationItemToInsert = realm.createObject(InstallationEntity::class.java, value.installationId)

                    if (value.logo != null) {
                        val logoEntity: LogoEntity = realm.createObject(LogoEntity::class.java)
                        mapper.mapInto(value.logo, logoEntity)

                        // As in storeInstallations, a key is written only together with a logo and
                        // only when it is valid.
                        if (value.key != null && value.key!!.isValid()) {
                            val keyEntity: KeyEntity = realm.createObject(KeyEntity::class.java)
                            mapper.mapInto(value.key, keyEntity)
                            newInstallationItemToInsert.key = keyEntity
                        }

                        newInstallationItemToInsert.logo = logoEntity
                    }

                    // A new row has no download error entity yet, so one is created whenever the
                    // incoming model carries an error.
                    if (value.keyDownloadError != null) {
                        var keyDownloadErrorEntity = newInstallationItemToInsert.keyDownloadError

                        if (keyDownloadErrorEntity == null) {
                            keyDownloadErrorEntity = realm.createObject(KeyDownloadErrorEntity::class.java)
                        }

                        mapper.mapInto(value.keyDownloadError, keyDownloadErrorEntity)
                        newInstallationItemToInsert.keyDownloadError = keyDownloadErrorEntity
                    } else {
                        newInstallationItemToInsert.keyDownloadError = null
                    }

                    // The header list comes from the installation argument, which is the same
                    // object as value because the right map holds only that entry.
                    if (installation.keys != null && !installation.keys!!.isEmpty()) {
                        newInstallationItemToInsert.keyHeaderList.deleteAllFromRealm()
                        for (keyHead in installation.keys!!) {
                            val keyHeadEntity: InstallationKeyEntity = realm.createObject(InstallationKeyEntity::class.java)
                            mapper.mapInto(keyHead, keyHeadEntity)
                            newInstallationItemToInsert.keyHeaderList.add(keyHeadEntity)
                        }
                    } else {
                        newInstallationItemToInsert.keyHeaderList.deleteAllFromRealm()
                    }

                    // Flags and dates are set after the mapping so that they override the mapped
                    // values: new, unmodified and unvisited.
                    mapper.mapInto(value, newInstallationItemToInsert)
                    newInstallationItemToInsert.isModified = false
                    newInstallationItemToInsert.isNew = true
                    newInstallationItemToInsert.createdDate = currentDate
                    newInstallationItemToInsert.lastModifiedDate = currentDate
                    newInstallationItemToInsert.isVisited = false
                    userEntity.installations.add(newInstallationItemToInsert)
                    logger.info("storeSingleInstallation - Notification stored OK")
                }

                for ((_, value) in entriesToModify) {
                    val modifyEntry = value.rightValue()
                    logger.debug("Modifying incoming {}", modifyEntry)

                    val modifyItemInDbOld = existingInstallationsMap[modifyEntry!!.installationId] as InstallationEntity
                    logger.debug("Modifying actual db {} {}", modifyItemInDbOld.name, modifyItemInDbOld.keyDownloadStatus)

                    // The stored key is deleted when the incoming key is missing or invalid,
                    // unlike in storeInstallations, where it is only detached.
                    var realmKey = modifyItemInDbOld.key

                    if (modifyEntry.key != null && modifyEntry.key!!.isValid()) {
                        if (realmKey == null) {
                            realmKey = realm.createObject(KeyEntity::class.java)
                        }
                        mapper.mapInto(modifyEntry.key, realmKey)
                        modifyItemInDbOld.key = realmKey
                    } else {
                        // the incoming installation has no valid key: remove the stored one
                        if (realmKey != null) {
                            // Deleting the KeyEntity row also removes it from this installation's
                            // key link.
                            realmKey.deleteFromRealm()
                            realmKey = null
                        }
                    }

                    if (modifyEntry.logo != null) {
                        var logoEntity = modifyItemInDbOld.logo

                        if (logoEntity == null) {
                            logoEntity = realm.createObject(LogoEntity::class.java)
                        }

                        mapper.mapInto(modifyEntry.logo, logoEntity)
                        modifyItemInDbOld.logo = logoEntity
                    } else {
                        // DB has a logo but modify entry does not have a logo - discard db object
                        modifyItemInDbOld.logo = null
                    }

                    if (modifyEntry.keyDownloadError != null) {
                        var keyDownloadErrorEntity = modifyItemInDbOld.keyDownloadError

                        if (keyDownloadErrorEntity == null) {
                            keyDownloadErrorEntity = realm.createObject(KeyDownloadErrorEntity::class.java)
                        }

                        mapper.mapInto(modifyEntry.keyDownloadError, keyDownloadErrorEntity)
                        modifyItemInDbOld.keyDownloadError = keyDownloadErrorEntity
                    } else {
                        // Without an incoming error, the stored error is unlinked, but the
                        // KeyDownloadErrorEntity row is left in the Realm.
                        modifyItemInDbOld.keyDownloadError = null
                    }

                    if (installation.keys != null && !installation.keys!!.isEmpty()) {
                        modifyItemInDbOld.keyHeaderList.deleteAllFromRealm()
                        for (keyHead in installation.keys!!) {
                            val keyHeadEntity: InstallationKeyEntity = realm.createObject(InstallationKeyEntity::class.java)
                            mapper.mapInto(keyHead, keyHeadEntity)
                            modifyItemInDbOld.keyHeaderList.add(keyHeadEntity)
                        }
                    } else {
                        modifyItemInDbOld.keyHeaderList.deleteAllFromRealm()
                    }

                    // Scalar fields are mapped first; then the flags, the date and the key
                    // relation are set so they win over the mapped values.
                    mapper.mapInto(modifyEntry, modifyItemInDbOld)
                    modifyItemInDbOld.isModified = true
                    modifyItemInDbOld.isNew = false
                    modifyItemInDbOld.lastModifiedDate = currentDate
                    modifyItemInDbOld.key = realmKey
                    logger.debug("Modifying actual post db {} {}", modifyItemInDbOld.name, modifyItemInDbOld.keyDownloadStatus)
                }
            }

            logger.debug("================ {} ================", if (anyUpdates) "WITH CHANGES" else "NO CHANGES")

            for (installationEntity in allExistingInstallations) {
                logger.debug("storeSingleInstallation POST - InstallationEntity {} {}", installationEntity.name, installationEntity.keyDownloadStatus)
            }

            realm.commitTransaction()

            logger.info("storeSingleInstallation - installations count: {}", allExistingInstallations.size)

            // The broadcast carries the full list after the commit, and the argument as the
            // changed installation.
            if (anyUpdates) {
                if (notifyUpdate) {
                    sendSingleInstallationUpdatedBroadcast(convertToInstallations(userEntity.installations), installation)
                }
            }
            // allExistingInstallations is the managed list, so its size already includes an
            // inserted row. Example: three stored and one new inserted returns 4.
            return if (anyUpdates) allExistingInstallations.size else if (entriesNewToInsert.isEmpty()) 0 else -1
        } catch (err: Exception) {
            logger.error("storeSingleInstallation - Error: " + err.localizedMessage)
            // Errors are only logged; callers see -1, the same value as for a missing user.
            return -1
        } finally {
            if (realm.isInTransaction) {
                realm.cancelTransaction()
            }
            realm.close()
        }
    }

    /**
     * Checks only that the database directory exists, not whether it holds a user.
     */
    fun getDatabaseExists(): Boolean {
        return database.databaseDir.exists()
    }

    // <editor-fold desc="Delete install methods">

    fun deleteInstallation(installationId: String) {
        // The public entry point always announces the deletion.
        deleteSingleInstallation(installationId, true)
    }

    /**
     * Remove One Installation by Installation Id
     */
    fun deleteSingleInstallation(installationId: String, notifyDeletion: Boolean) {
        logger.info("deleteSingleInstallation - init")
        val realm = database.getRealm()
        try {
            realm.beginTransaction()
            // Matches rows by id across the whole Realm, whatever user they belong to; each row
            // removes its own children through cascadeDelete.
            val installationsToDeleteFromDB = realm.where(InstallationEntity::class.java).equalTo("installationId", installationId).findAll()
            for (installDeleteItem in installationsToDeleteFromDB) {
                logger.info("deleteSingleInstallation - deleting " + installDeleteItem.installationId)
                installDeleteItem.cascadeDelete()
            }
            realm.commitTransaction()
            // The broadcast is sent after the commit, even when no row matched; it is skipped if
            // an exception occurred before the commit.
            if (notifyDeletion) {
                sendSingleInstallationDeletedBroadcast(installationId)
                logger.info("deleteSingleInstallation - notified")
            }
        } catch (err: Exception) {
            logger.error("deleteSingleInstallation - Error: " + err.localizedMessage)
        } finally {
            if (realm.isInTransaction) {
                realm.cancelTransaction()
            }
            realm.close()
        }
        // This runs after the finally block, so the remembered last selected installation is
        // cleared even when the deletion failed.
        if (prefUtils.getLastSelectedInstallationId(getContext()) == installationId) {
            logger.debug("reestablishing initial installation to launch to zero")
            prefUtils.setLastSelectedInstallationId(getContext(), null)
        }
        logger.info("deleteSingleInstallation - completed")
    }

    // </editor-fold desc="Delete install methods">

    // <editor-fold desc="Helper Methods">

    fun getContext(): Context {
        // The context comes from DatabaseManager and is used for preferences and local broadcasts.
        return database.context
    }

    // </editor-fold desc="Helper Methods">

    // <editor-fold desc="Retrieve Methods">

    fun getCurrentUser(realm: Realm): UserEntity? {
        // loadCredentials opens and closes its own Realm; only the apiKey is then used to find the
        // user in the Realm passed in.
        val credential = loadCredentials() ?: return null
        return findUser(realm, credential)
    }

    /**
     * Returns null for a closed Realm or when no user has the credential's apiKey.
     */
    fun findUser(realm: Realm, credential: Credential): UserEntity? {
        if (realm.isClosed) {
            return null
        }

        try {
            // When nothing matches, findFirst returns null and the cast to the non-null type
            // throws, which the catch below turns into null.
            val userEntity = realm.where(UserEntity::class.java).equalTo("apiKey", credential.apiKey).findFirst() as UserEntity
            logger.debug("CurrentUser installations: {}", userEntity.installations)
            return userEntity
        } catch (err: Exception) {
            return null
        }
    }

    /**
     * Finds one installation among the current user's installations and returns it as a model, or
     * null when there is no user, no match, or an error.
     */
    fun getInstallationByInstallationId(installationId: String): Installation? {
        logger.info("getInstallationByInstallationId - init")
        val realm = database.getRealm()
        try {
            val userEntity = getCurrentUser(realm)

            if (userEntity == null) {
                logger.error("getInstallationByInstallationId - user doesn't exist")
                return null
            }

            val realmInstallation = userEntity.installations.where().equalTo("installationId", installationId).findFirst() ?: return null
            val installation = mapper.map(realmInstallation, Installation::class.java)
            // Key headers are attached only when there are some; otherwise keys keep whatever the
            // mapper produced.
            if (!realmInstallation.keyHeaderList.isEmpty()) {
                val keys = ArrayList<InstallationKey>()
                for (key in realmInstallation.keyHeaderList) {
                    val installationKey = InstallationKey()
                    mapper.mapInto(key, installationKey)
                    keys.add(installationKey)
                }
                installation.keys = keys
            }
            return installation
        } catch (err: Exception) {
            logger.error("getInstallationsAndKeys - Generic error", err)
            return null
        } finally {
            // The Realm is closed on every path, including the early returns above.
            realm.close()
        }
    }

    /**
     * Returns the stored workers as models; the list is empty when the Realm is closed or reading
     * fails, and holds only the workers read before a failure.
     */
    fun getInstallationWorkers(): MutableList<InstallationWorker> {
        val realm = database.getRealm()
        val installWorkers = ArrayList<InstallationWorker>()
        realm.use {
            if (!realm.isClosed) {
                try {
                    val workersEntity = realm.where(InstallationWorkerEntity::class.java).findAll()
                    for (installEntity in workersEntity) {
                        // A row without an id makes !! throw, and reading stops there.
                        val installId = installEntity.installationId!!
                        val newWorker = InstallationWorker(installId)
                        installWorkers.add(newWorker)
                    }
                    logger.debug("Got installations ")
                } catch (err: Exception) {
                    logger.error("Error getting Installation Workers: " + err.localizedMessage)
                }
            }
        }
        return installWorkers
    }

    /**
     * Returns null when there is no user or on error, an empty list when the user has no
     * installations, and otherwise every installation with its key headers.
     */
    fun getInstallationsAndKeys(): List<Installation>? {
        logger.info("getInstallationsAndKeys - init")
        val realm = database.getRealm()
        var installations: List<Installation>? = null
        try {
            val userEntity = getCurrentUser(realm)

            if (userEntity == null) {
                logger.error("getInstallationsAndKeys - user doesn't exist")
            } else {
                val realmInstallations = userEntity.installations
                // The early return still runs the finally block, so the Realm is closed.
                if (realmInstallations.size < 1) {
                    return ArrayList()
                }
                installations = convertToInstallations(realmInstallations)
            }
        } catch (err: Exception) {
            logger.error("getInstallationsAndKeys - Generic error", err)
            return null
        } finally {
            realm.close()
        }
        return installations
    }

    /**
     * Returns null both when there is no current user and when the user has no audits; an empty
     * list is never returned.
     */
    fun getAudits(): ArrayList<Audit>? {
        val realm = database.getRealm()
        var audits: ArrayList<Audit>? = null
        realm.use {
            val userEntity = getCurrentUser(realm)
            if (userEntity != null) {
                if (userEntity.audits.isEmpty()) {
                    return null
                }
                audits = ArrayList()
                for (auditEntity in userEntity.audits) {
                    audits?.add(mapper.map(auditEntity, Audit::class.java))
                }
            }
        }
        return audits
    }

    // </editor-fold desc="Retrieve Methods">

    // <editor-fold desc="Load Methods">

    /**
     * Loads the credentials of the stored user
     *
     * @return [com.oblevex.justin.models.user.Credential] if stored and valid. Otherwise null is returned
     */
    fun loadCredentials(): Credential? {
        // Errors while opening or reading the Realm are logged and end in null.
        try {
            val realm: Realm = database.getRealm()
            realm.use {
                // The first user is taken; storeCredentials empties the Realm before creating a
                // user, so that path leaves only one.
                var userEntity = realm.where(UserEntity::class.java).findFirst()
                if (userEntity == null) {
                    return null
                }
                // A user with either field missing has no usable credential.
                if (userEntity.apiKey == null || userEntity.apiSecret == null) {
                    return null
                }
                val credential = Credential(userEntity.apiKey!!, userEntity.apiSecret!!)
                // The validity check belongs to Credential; a failed check is logged and treated
                // as no credential.
                if (!credential.isValid) {
                    logger.error("loadCredentials - credentials Invalid")
                    return null
                }
                return credential
            }
        } catch (err: Exception) {
            logger.error("loadCredentials - Error: " + err.localizedMessage)
        }
        return null
    }

    /**
     * The device linked to the current user, copied into a new model; null without a user or
     * without a linked device.
     */
    val device: Device?
        get() {
            database.getRealm().use { realm ->
                val user = getCurrentUser(realm)
                if (user?.device != null) {
                    val device = Device()
                    mapper.mapInto(user.device!!, device)
                    return device
                }
                return null
            }
        }

    /**
     * Returns the first DeviceEntity in the Realm whether or not it is linked to a user, so it
     * also finds a device stored before any credentials.
     */
    fun getStoredDevice(): Device? {
        database.getRealm().use { realm ->
            val entity = realm.where(DeviceEntity::class.java).findFirst()
                ?: return null
            val device = Device()
            mapper.mapInto(entity, device)
            return device
        }
    }

    // </editor-fold desc="Load Methods">

    // <editor-fold desc="Conversion Methods">

    fun convertToInstallations(installationEntities: List<InstallationEntity>): List<Installation> {
        // The entities must be managed by a Realm that is still open, because their fields and key
        // headers are read here.
        val installations = ArrayList<Installation>()
        for (installationEntity in installationEntities) {
            val installation = mapper.map(installationEntity, Installation::class.java)
            val keys = ArrayList<InstallationKey>()
            for (keyEntity in installationEntity.keyHeaderList) {
                keys.add(mapper.map(keyEntity, InstallationKey::class.java))
            }
            // keys is always set, to an empty list when there are no headers, unlike the lookups
            // above that leave it unset in that case.
            installation.keys = keys
            installations.add(installation)
        }
        return installations
    }

    // </editor-fold desc="Conversion Methods">

    // <editor-fold desc="Broadcast Methods">

    fun sendInstallationsUpdatedBroadcast(allInstallations: List<Installation>, installationsOnlyNews: List<Installation>) {
        logger.debug("sendInstallationsUpdatedBroadcast")
        // The listener gets the full list; the broadcast only carries the two counts.
        listener?.onInstallationsChanged(allInstallations)
        // LocalBroadcastManager delivers the intent to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(Intent("com.oblevex.justin.managers.ACTION_INSTALLATIONS_UPDATED_SUCCESS")
                .putExtra("EXTRA_MODIFYING_INSTALLATIONS_COUNT", installationsOnlyNews.size)
                .putExtra("EXTRA_TOTAL_INSTALLATIONS_COUNT", allInstallations.size))
    }

    /**
     * Only a broadcast is sent for deletions; the listener is not called.
     */
    fun sendSingleInstallationDeletedBroadcast(installationIdToDelete: String?) {
        logger.info("sendSingleInstallationDeletedBroadcast - {}", installationIdToDelete)
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
            Intent("com.oblevex.justin.managers.ACTION_SINGLE_INSTALLATION_DELETED_SUCCESS")
                .putExtra("EXTRA_INSTALLATION_ID", installationIdToDelete)
        )
    }

    fun sendSingleInstallationUpdatedBroadcast(allInstallations: List<Installation>, installationModified: Installation) {
        logger.debug("sendSingleInstallationUpdatedBroadcast - {}", installationModified.name)
        // The listener is called before the broadcast, with the same full list and the
        // installation that was passed in.
        listener?.onInstallationChanged(allInstallations, installationModified)
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(Intent("com.oblevex.justin.managers.ACTION_SINGLE_INSTALLATION_UPDATED_SUCCESS")
                .putExtra("EXTRA_INSTALLATION_ID", installationModified.installationId)
                .putExtra("EXTRA_INSTALLATION_DOWNLOAD_STATUS", installationModified.keyDownloadStatus)
                .putExtra("EXTRA_TOTAL_INSTALLATIONS_COUNT", allInstallations.size))
    }

    // </editor-fold desc="Broadcast Methods">
}
