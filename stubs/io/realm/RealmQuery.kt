// Stand-in for Realm (io.realm.RealmQuery, RealmResults): queries over a class or a list, by field value.
package io.realm

class RealmQuery<E> internal constructor(private val source: () -> List<E>) {
    private val conditions = ArrayList<(Any) -> Boolean>()

    /** Matches the entity field named [fieldName] (the Java field, as Realm names it). */
    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = apply {
        conditions.add { RealmStore.fieldValue(it, fieldName) == value }
    }

    fun findAll(): RealmResults<E> = RealmResults(source().filter(::matches))

    fun findFirst(): E? = source().firstOrNull(::matches)

    private fun matches(element: E): Boolean = conditions.all { it(element as Any) }
}

/** The objects a query found, as they were when it ran. */
class RealmResults<E> internal constructor(private val items: List<E>) : AbstractList<E>() {
    override val size: Int
        get() = items.size

    override fun get(index: Int): E = items[index]
}
