// Stand-in for Realm (io.realm.RealmConfiguration): where a database lives, its key, schema version and migration.
package io.realm

import java.io.File

class RealmConfiguration private constructor(
    val realmDirectory: File,
    val realmFileName: String,
    encryptionKey: ByteArray?,
    val schemaVersion: Long,
    val migration: RealmMigration?,
    val allowWritesOnUiThread: Boolean
) {
    private val key = encryptionKey?.copyOf()

    val encryptionKey: ByteArray? get() = key?.copyOf()

    val path: String get() = File(realmDirectory, realmFileName).absolutePath

    class Builder {
        private val defaultDirectory = Realm.context().filesDir
        private var directory: File? = null
        private var fileName = "default.realm"
        private var key: ByteArray? = null
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null
        private var allowWritesOnUiThread = false

        /** Realm keys are 64 bytes. */
        fun encryptionKey(key: ByteArray) = apply {
            require(key.size == 64) { "The provided key must be 64 bytes. Yours was: ${key.size}" }
            this.key = key.copyOf()
        }

        /**
         * No checks here, unlike Realm Java, which rejects a directory that is a file, cannot be
         * created or is not writable.
         */
        fun directory(directory: File) = apply { this.directory = directory }

        /**
         * An empty name passes here, unlike Realm Java, which throws.
         */
        fun name(filename: String) = apply { this.fileName = filename }

        fun schemaVersion(schemaVersion: Long) = apply {
            require(schemaVersion >= 0) { "Realm schema version numbers must be 0 (zero) or higher. Yours was: $schemaVersion" }
            this.schemaVersion = schemaVersion
        }

        fun migration(migration: RealmMigration) = apply { this.migration = migration }

        fun allowWritesOnUiThread(allowWritesOnUiThread: Boolean) = apply {
            this.allowWritesOnUiThread = allowWritesOnUiThread
        }

        fun build() = RealmConfiguration(
            directory ?: defaultDirectory, fileName, key, schemaVersion, migration, allowWritesOnUiThread
        )
    }
}
