// Stand-in for Realm (io.realm.RealmList): the list type of entity fields, a java.util.List.
package io.realm

import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Predicate

/**
 * Iteration works on a copy, so other threads may change the list meanwhile. Objects added to the
 * list of a managed object become managed when the transaction commits.
 */
class RealmList<E> : AbstractMutableList<E>() {
    private val elements = CopyOnWriteArrayList<E>()

    override val size: Int
        get() = elements.size

    override fun get(index: Int): E = elements[index]

    override fun set(index: Int, element: E): E = elements.set(index, element)

    override fun add(index: Int, element: E) = elements.add(index, element)

    override fun removeAt(index: Int): E = elements.removeAt(index)

    override fun iterator(): MutableIterator<E> = elements.iterator()

    override fun removeIf(filter: Predicate<in E>): Boolean = elements.removeIf(filter)

    override fun clear() = elements.clear()

    fun where(): RealmQuery<E> = RealmQuery { elements.toList() }

    /** Deletes every element from its database; the list is left empty. */
    fun deleteAllFromRealm() {
        for (element in elements.toList()) {
            if (element is RealmObject && element.realmStore != null) {
                element.deleteFromRealm()
            }
        }
        elements.clear()
    }

    internal fun restore(contents: List<Any?>) {
        elements.clear()
        @Suppress("UNCHECKED_CAST")
        elements.addAll(contents as List<E>)
    }
}
