// Stand-in for Realm (the storage engine behind io.realm.Realm): the in-memory contents of one database file.
package io.realm

import io.realm.annotations.PrimaryKey
import io.realm.exceptions.RealmFileException
import io.realm.exceptions.RealmMigrationNeededException
import io.realm.exceptions.RealmPrimaryKeyConstraintException
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

/**
 * The managed objects of one database file, by class. One write transaction at a time holds the
 * store; it snapshots every managed object's fields at the start so that cancelling restores them.
 * The data lives as long as the process and the file: a deleted file reopens empty.
 */
internal class RealmStore private constructor() {
    private val writeLock = ReentrantLock()
    private val tables = LinkedHashMap<Class<*>, MutableList<RealmObject>>()
    private val managed: MutableSet<RealmObject> = Collections.newSetFromMap(IdentityHashMap())
    private var snapshot: Snapshot? = null
    private var opened = false
    private var encryptionKey: ByteArray? = null
    private var schemaVersion = 0L

    @Synchronized
    fun isManaged(obj: RealmObject) = obj in managed

    /**
     * This is a copy taken at the call, so query results do not follow later writes as Realm's
     * live results do.
     */
    @Synchronized
    fun <E> all(clazz: Class<E>): List<E> = tables[clazz]?.map(clazz::cast) ?: emptyList()

    fun begin() {
        check(!writeLock.isHeldByCurrentThread) { "The Realm is already in a write transaction." }
        writeLock.lock()
        synchronized(this) { snapshot = Snapshot() }
    }

    /** Objects linked from managed ones become managed; a clash of primary keys cancels instead. */
    fun commit() {
        try {
            // Linked objects become managed only here, as the same instances, and a primary-key
            // clash cancels the whole transaction; Realm copies an unmanaged object in as soon as
            // it is set on a managed field or added to a managed list.
            synchronized(this) { adoptLinked(managed.toList()) }
        } catch (e: RuntimeException) {
            cancel()
            throw e
        }
        snapshot = null
        writeLock.unlock()
    }

    fun cancel() {
        synchronized(this) { snapshot!!.restore() }
        snapshot = null
        writeLock.unlock()
    }

    @Synchronized
    fun <E : RealmModel> create(clazz: Class<E>, primaryKey: Any?, withPrimaryKey: Boolean): E {
        checkWrite()
        val keyField = primaryKeyField(clazz)
        if (withPrimaryKey) {
            requireNotNull(keyField) { "'${clazz.simpleName}' has no primary key defined" }
        } else {
            check(keyField == null) { "'${clazz.simpleName}' has a primary key, use 'createObject(Class<E>, Object)' instead." }
        }
        val obj = clazz.getDeclaredConstructor().newInstance()
        keyField?.set(obj, primaryKey)
        manage(obj as RealmObject)
        return obj
    }

    @Synchronized
    fun adopt(obj: RealmObject) {
        checkWrite()
        if (obj !in managed) {
            manage(obj)
        }
        adoptLinked(listOf(obj))
    }

    @Synchronized
    fun delete(obj: RealmObject) {
        checkWrite()
        check(obj in managed) { "Object is no longer valid to operate on. Was it deleted by another thread?" }
        remove(listOf(obj))
    }

    @Synchronized
    fun deleteClass(clazz: Class<*>) {
        checkWrite()
        remove(tables[clazz]?.toList() ?: return)
    }

    @Synchronized
    fun deleteAll() {
        checkWrite()
        tables.clear()
        managed.clear()
    }

    private fun checkWrite() =
        check(writeLock.isHeldByCurrentThread) { "Cannot modify managed objects outside of a write transaction." }

    private fun manage(obj: RealmObject) {
        check(obj.realmStore == null) { "Object is no longer valid to operate on." }
        val keyField = primaryKeyField(obj.javaClass)
        if (keyField != null) {
            val key = keyField.get(obj)
            if (tables[obj.javaClass].orEmpty().any { keyField.get(it) == key }) {
                throw RealmPrimaryKeyConstraintException("Primary key value already exists: $key")
            }
        }
        tables.getOrPut(obj.javaClass) { ArrayList() }.add(obj)
        managed.add(obj)
        obj.realmStore = this
    }

    /** Makes managed every object reachable from [roots] through object fields and lists. */
    private fun adoptLinked(roots: List<RealmObject>) {
        val queue = ArrayDeque(roots)
        while (queue.isNotEmpty()) {
            val obj = queue.removeFirst()
            for (field in fieldsOf(obj.javaClass)) {
                val linked = when (val value = field.get(obj)) {
                    is RealmObject -> listOf(value)
                    is RealmList<*> -> value.filterIsInstance<RealmObject>()
                    else -> emptyList()
                }
                for (target in linked) {
                    if (target !in managed) {
                        manage(target)
                        queue.add(target)
                    }
                }
            }
        }
    }

    /** Removes [objects], then unlinks them from every managed object and list. */
    private fun remove(objects: List<RealmObject>) {
        val gone: MutableSet<RealmObject> = Collections.newSetFromMap(IdentityHashMap())
        gone.addAll(objects)
        for (obj in objects) {
            tables[obj.javaClass]?.removeIf { it === obj }
            managed.remove(obj)
        }
        for (obj in managed) {
            for (field in fieldsOf(obj.javaClass)) {
                when (val value = field.get(obj)) {
                    is RealmObject -> if (value in gone) field.set(obj, null)
                    is RealmList<*> -> value.removeIf { it in gone }
                }
            }
        }
    }

    private fun open(configuration: RealmConfiguration, file: File) {
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            // Only an empty file is made; the data stays in this object's memory and ends with the
            // process, unlike Realm, which stores it in the file.
            file.createNewFile()
            tables.clear()
            managed.clear()
            opened = false
        }
        if (!opened) {
            encryptionKey = configuration.encryptionKey
            schemaVersion = configuration.schemaVersion
            opened = true
            return
        }
        if (!encryptionKey.contentEquals(configuration.encryptionKey)) {
            throw RealmFileException("Realm file decryption failed: ${file.path}")
        }
        require(configuration.schemaVersion >= schemaVersion) {
            "Provided schema version ${configuration.schemaVersion} is less than last set version $schemaVersion."
        }
        if (configuration.schemaVersion > schemaVersion) {
            val migration = configuration.migration
                ?: throw RealmMigrationNeededException(file.path, "Migration is required due to schema version change.")
            // The migration gets a DynamicRealm holding only the old version, with no schema or
            // data to change, unlike Realm's, which exposes both.
            migration.migrate(DynamicRealm(schemaVersion), schemaVersion, configuration.schemaVersion)
            schemaVersion = configuration.schemaVersion
        }
    }

    /** Tables, field values and list contents as a write transaction found them. */
    private inner class Snapshot {
        private val tableCopy = tables.mapValues { ArrayList(it.value) }
        private val values = IdentityHashMap<RealmObject, List<Any?>>()
        private val lists = IdentityHashMap<RealmList<*>, List<Any?>>()

        init {
            for (obj in managed) {
                val fieldValues = fieldsOf(obj.javaClass).map { it.get(obj) }
                values[obj] = fieldValues
                fieldValues.filterIsInstance<RealmList<*>>().forEach { lists[it] = ArrayList(it) }
            }
        }

        fun restore() {
            tables.clear()
            managed.clear()
            for ((clazz, objects) in tableCopy) {
                tables[clazz] = ArrayList(objects)
                managed.addAll(objects)
            }
            for ((obj, fieldValues) in values) {
                fieldsOf(obj.javaClass).forEachIndexed { i, field -> field.set(obj, fieldValues[i]) }
            }
            for ((list, contents) in lists) {
                list.restore(contents)
            }
        }
    }

    companion object {
        private val stores = HashMap<String, RealmStore>()
        private val fields = ConcurrentHashMap<Class<*>, List<Field>>()

        /** The store of the configuration's file, shared by the whole process. */
        fun open(configuration: RealmConfiguration): RealmStore = synchronized(stores) {
            val file = File(configuration.path)
            val store = stores.getOrPut(file.path) { RealmStore() }
            synchronized(store) { store.open(configuration, file) }
            store
        }

        fun fieldValue(obj: Any, fieldName: String): Any? =
            (fieldsOf(obj.javaClass).firstOrNull { it.name == fieldName }
                ?: throw IllegalArgumentException("Invalid query: field '$fieldName' not found in '${obj.javaClass.simpleName}'."))
                .get(obj)

        private fun primaryKeyField(clazz: Class<*>): Field? =
            fieldsOf(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

        /** The persisted fields of an entity class: every instance field below [RealmObject]. */
        private fun fieldsOf(clazz: Class<*>): List<Field> = fields.getOrPut(clazz) {
            // Fields marked @Ignore still count here, unlike Realm, which neither stores them nor
            // rolls them back.
            generateSequence(clazz) { it.superclass }
                .takeWhile { it != RealmObject::class.java && it != Any::class.java }
                .flatMap { it.declaredFields.asSequence() }
                .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
                .onEach { it.isAccessible = true }
                .toList()
        }
    }
}
