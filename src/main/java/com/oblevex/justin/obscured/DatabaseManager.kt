/*
 * Builds and holds the Realm configuration for an encrypted database kept in a database directory
 * under the app's files directory. getRealm builds the configuration on first use through
 * setupEncryption, which reads a 64-byte key from AppPreferences or generates and stores a new
 * one. It then calls openRealm, which also registers the configuration as Realm's default. close
 * closes an instance, drops the configuration and deletes the directory, so a later getRealm
 * builds the configuration again.
 */
package com.oblevex.justin.obscured

import android.content.Context
import io.realm.Realm
import io.realm.RealmConfiguration
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.security.SecureRandom

/**
 * Manager in charge of handling and configuring the database config
 */
class DatabaseManager(
        context: Context,
        private val mPrefUtils: AppPreferences
) {
    /**
     * The application context outlives any single screen, so holding it here keeps a shorter-lived
     * context from being retained.
     */
    val context: Context = context.applicationContext

    private var realmConfiguration: RealmConfiguration? = null
    val databaseDir = File("${this.context.filesDir}/database")
    private val databaseName: String = "justin.realm"
    private val schemaVersion = 6
    private val logger: Logger = LoggerFactory.getLogger(RealmDataManager::class.java)

    fun close() {
        try {
            getRealm().close()
        } catch (e: Exception) {
            // Fall back to closing the default instance
            try {
                Realm.getDefaultInstance().close()
            } catch (e1: Exception) { }
        }
        realmConfiguration = null
        Realm.removeDefaultConfiguration()
        // Removes the database files themselves; the key stays in AppPreferences and is reused by
        // the next setup.
        databaseDir.deleteRecursively()
    }

    fun getRealm(): Realm {
        // Only the null check and setup are locked, so concurrent first calls do not both generate
        // and store a key.
        synchronized(this) {
            if (realmConfiguration == null) {
                setupEncryption()
            }
        }
        return Realm.getInstance(realmConfiguration!!)
    }

    fun setupEncryption(): Boolean {
        return try {
            var databaseKey = ByteArray(64)
            val prefsKey = mPrefUtils.getDatabaseKey(context)
            if (prefsKey == null) {
                // Realm requires a 64-byte encryption key; if storing it fails, the error is only
                // logged and this key is still used to open the database.
                SecureRandom().nextBytes(databaseKey)
                if (!mPrefUtils.storeDatabaseKey(context, databaseKey)) {
                    logger.error("Error storing database key")
                }
            } else {
                databaseKey = prefsKey
            }
            openRealm(databaseKey)
            true
        } catch (e: RuntimeException) {
            logger.error("Error setting up database", e)
            CrashReporter.getInstance().report(e)
            false
        }
    }

    fun openRealm(databaseKey: ByteArray?) {
        // Init realm, then build its configuration.
        Realm.init(context)
        if (databaseKey != null) {
            realmConfiguration = RealmConfiguration.Builder()
                    .encryptionKey(databaseKey)
                    .directory(databaseDir)
                    .name(databaseName)
                    .allowWritesOnUiThread(true)
                    .schemaVersion(schemaVersion.toLong())
                    .migration(DatabaseMigration())
                    .build()
        } else {
            realmConfiguration = RealmConfiguration.Builder()
                    .directory(databaseDir)
                    .name(databaseName)
                    .allowWritesOnUiThread(true)
                    .schemaVersion(schemaVersion.toLong())
                    .migration(DatabaseMigration())
                    .build()
        }
        // Registering the configuration as the default is what lets close fall back to
        // Realm.getDefaultInstance.
        Realm.setDefaultConfiguration(realmConfiguration!!)
    }


}
