package com.oblevex.justin.obscured

/**
 * Identifier of a [Tag] in a digital key: the big-endian bytes of the tag's BER-TLV tag number,
 * without leading zeros (tag 0x13 is `13`). Ids are equal when their bytes are, and sort by
 * length, then by unsigned byte value, so an encoded key does not depend on map order.
 */
class TagId(val bytes: ByteArray) : Comparable<TagId> {

    override fun compareTo(other: TagId): Int {
        if (bytes.size != other.bytes.size) return bytes.size - other.bytes.size
        for (i in bytes.indices) {
            val diff = (bytes[i].toInt() and 0xFF) - (other.bytes[i].toInt() and 0xFF)
            if (diff != 0) return diff
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is TagId && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()
}
