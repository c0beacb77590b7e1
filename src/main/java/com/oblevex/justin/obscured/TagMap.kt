/*
 * Parses a hex string into a mutable map of tags keyed by TagId and encodes it back through
 * KeyTags. Hex that cannot be decoded becomes JustinException(402). Subclasses may override the
 * lookups, and addTag replaces any tag with the same id. Equality and hashing look only at the set
 * of tag ids, and hasValidKeys checks the two auth tags.
 */
package com.oblevex.justin.obscured

import android.text.TextUtils
import com.oblevex.justinmobile.sdk.exceptions.JustinException

abstract class TagMap @Throws(JustinException::class) constructor(hexData: String) {

    /**
     * Compared with the length of the primary key's hex string, so that key must be 32 hex
     * characters.
     */
    private val keyLength : Byte = 0x20

    private val tags : MutableMap<TagId, Tag> = MapUtils.toMutable(KeyTags.parseTagMap(
            try {
                HexUtils.toBytes(hexData)
            } catch (e: IllegalArgumentException) {
                // Only hex decoding errors are mapped; anything thrown by KeyTags.parseTagMap
                // propagates as is.
                throw JustinException(402)
            }))

    open fun serialize() : String = KeyTags.encodeTagMap(tags)

    open fun hasTag(tagId : TagId) : Boolean {
        return tags.containsKey(tagId)
    }

    open fun getTag(tagId : TagId) : Tag? {
        return tags[tagId]
    }

    /**
     * Returns the backing map itself under a read-only type, so later addTag calls show through
     * it.
     */
    fun getTags() : Map<TagId, Tag> {
        return tags
    }

    /**
     * The key set of a MutableMap is a live view, so removing an id here removes its tag from the
     * map.
     */
    open val tagIds : MutableSet<TagId> get() {
        return tags.keys
    }

    /**
     * Equality and hash use tag ids only, never values, and not their order: the hash is the sum
     * of the ids' hashes, as for the set of ids.
     */
    override fun hashCode() : Int {
        return tags.keys.map{ it.hashCode() }.fold(0){ hash, id -> hash + id }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as TagMap
        return tags.keys == other.tags.keys
    }

    /**
     * The primary key must be non-empty hex of exactly keyLength characters; the secondary key
     * only needs to be non-empty hex, with no length check.
     */
    open fun hasValidKeys() : Boolean {
        val keyTagId = TagId(TagIds.getAuthTag())
        val secondaryKeyTagId = TagId(TagIds.getSecondaryAuthTag())
        return tags.containsKey(keyTagId) &&
                !TextUtils.isEmpty(tags[keyTagId]!!.value()) &&
                HexUtils.isHex(tags[keyTagId]!!.value()) &&
                tags[keyTagId]!!.value().length == keyLength.toInt() &&
                tags.containsKey(secondaryKeyTagId) &&
                !TextUtils.isEmpty(tags[secondaryKeyTagId]!!.value()) &&
                HexUtils.isHex(tags[secondaryKeyTagId]!!.value())
    }

    open fun addTag(tag : Tag) {
        tags[tag.id] = tag
    }
}
