package com.oblevex.justin.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException
import java.util.concurrent.ConcurrentHashMap
import kotlin.experimental.and
import kotlin.experimental.or

/**
 * Operations for a key's TLVs
 */
internal object KeyTags {

    private val LOG = LogWriterFactory.getLogger(KeyTags::class.java)

    /**
     * Implements a way to test if a tag is a known Tag.
     */
    private object KnownTagPredicate : (TagId) -> Boolean {

        override fun invoke(tag: TagId): Boolean {
            for (knownTag in getKnownTags()) {
                if (knownTag.contentEquals(tag.bytes)) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Tags in this list are never written by encodeTagMap and never taken from general-purpose
     * entries by parseTagMap.
     */
    private val KNOWN_TAGS = listOf(
        TagIds.getOwnerTag(),
        TagIds.getUserTag(),
        TagIds.getOfficeModeTag()
    )

    /**
     * Encodes a map of tags into a BER-TLV hex string representation,
     * @param key map of tags to be encoded
     * @return an encoded map of tags in hex
     */
    @JvmStatic
    fun encodeTagMap(key: Map<TagId, Tag>): String {
        val berTlvCodec = BerTlvCodec()
        // The ids are sorted so the hex output does not depend on map iteration order. This needs
        // TagId to be Comparable.
        val tagIds = key.keys.toMutableList()
        tagIds.sort()
        val tlvs = ArrayList<Tlv>()

        for (tagId in tagIds) {
            // tagIds came from key.keys, so this lookup always finds an entry.
            val tag = key[tagId]!!
            if (! isKnownTag(tag.id.bytes)) {
                // Raw tags keep their own id at the top level. Other tags are wrapped inside a
                // general-purpose TLV.
                if (tag.isRaw) {
                    val generalPurposeTlv = Tlv(ByteArrays.toLong(tag.id.bytes), tag.data)
                    tlvs.add(generalPurposeTlv)
                }
                else {
                    // The inner TLV is encoded on its own first, so the permission byte can be
                    // combined with it.
                    val encodedTlv = berTlvCodec.encodeTlvs(
                        listOf(
                            Tlv(
                                ByteArrays.toLong(tag.id.bytes),
                                tag.data
                            )
                        )
                    )
                    // The masks are ORed together, so an empty permission list gives 0.
                    var permissions: Byte = 0
                    for (permission in tag.permissions) {
                        permissions = permissions or permission.getMask()
                    }
                    // parseTagMap expects a general-purpose value to start with a permission byte,
                    // followed by exactly one TLV.
                    val completeTag = ByteArrays.prepend(permissions, encodedTlv)
                    val generalPurposeTlv = Tlv(ByteArrays.toLong(TagIds.getGeneralPurposeTag()), completeTag)
                    tlvs.add(generalPurposeTlv)
                }
            }
        }

        // 2. Generate TLVs Hex
        return ByteArrays.toHex(berTlvCodec.encodeTlvs(tlvs))
    }

    /**
     * Gets a List which contains the known tags.
     * @return a list of known tags.
     */
    @JvmStatic
    fun getKnownTags(): List<ByteArray> {
        return KNOWN_TAGS
    }

    /**
     * Removes the known tags from the digital key.
     * @param digitalKey The digital key
     */
    fun removeUnknownTags(digitalKey: DigitalKey) {
        // Removes every entry that KnownTagPredicate matches: the owner, user and office-mode
        // tags.
        digitalKey.tagIds.removeAll(KnownTagPredicate)
    }

    /**
     * Adds the OFFICE-MODE tag to the digitalKey if the unlocking mode is OFFICE_MODE
     * @param digitalKey
     * @param unlockingMode
     */
    fun addOfficeModeTag(digitalKey: DigitalKey, unlockingMode: OpeningMode) {
        // Only OFFICE_MODE adds a tag. Its value is the single mode byte and it is READABLE only.
        if (unlockingMode != OpeningMode.OFFICE_MODE) {
            return
        }
        val officeModePermission: ArrayList<Tag.Permission> = ArrayList()
        officeModePermission.add(Tag.Permission.READABLE)
        digitalKey.addTag(
            Tag(TagId(TagIds.getOfficeModeTag()), byteArrayOf(unlockingMode.value), officeModePermission, false))
    }

    /**
     * Parses an encoded map of tags into a Map<TagId, Tag>
     * @param data encoded tag map
     * @return a decoded map of tags
     * @throws JustinException if tag map format is invalid
     */
    @JvmStatic
    @Throws(JustinException::class)
    fun parseTagMap(data: ByteArray?): Map<TagId, Tag> {
        val tags = ConcurrentHashMap<TagId, Tag>()
        val berTlvCodec = BerTlvCodec()

        // 1. The data must be decoded into several TLVs
        val tlvs: List<Tlv>
        try {
            // A null input throws here. Like any parse failure, it is reported as
            // JustinException(402).
            tlvs = berTlvCodec.parseTlvs(data!!)
        } catch (e: Exception) {
            throw JustinException(402)
        }

        // 2. Iterate these TLVs
        var permissions: ArrayList<Tag.Permission> = ArrayList()
        permissions.add(Tag.Permission.WRITABLE)
        permissions.add(Tag.Permission.WRITE_WITHOUT_SECURITY)
        var tagId = TagId(TagIds.getUserTag())
        // The user and owner tags are always present with empty values. Both are known tags, so no
        // entry in the input replaces them.
        tags[tagId] = Tag(tagId, ByteArray(0), permissions, false)

        permissions = ArrayList()
        permissions.add(Tag.Permission.WRITABLE)
        permissions.add(Tag.Permission.WRITE_WITHOUT_SECURITY)
        tagId = TagId(TagIds.getOwnerTag())
        tags[tagId] = Tag(tagId, ByteArray(0), permissions, false)

        for (tlv in tlvs) {
            // Each TLV gets a fresh list, so no two tags share one. Root and auth tags keep it
            // empty.
            permissions = ArrayList()
            val tag = ByteArrays.stripLeadingZeros(ByteArrays.longToBytes(tlv.tag))
            if (!isKnownTag(tag)) {
                // Root, secondary-auth and auth are stored raw. If one repeats, the later entry
                // overwrites the earlier.
                if (tag.contentEquals(TagIds.getRootTag())) {
                    tagId = TagId(TagIds.getRootTag())
                    tags[tagId] = Tag(tagId, tlv.value, permissions, true)
                } else if (tag.contentEquals(TagIds.getSecondaryAuthTag())) {
                    tagId = TagId(TagIds.getSecondaryAuthTag())
                    tags[tagId] = Tag(tagId, tlv.value, permissions, true)
                } else if (tag.contentEquals(TagIds.getAuthTag())) {
                    tagId = TagId(TagIds.getAuthTag())
                    tags[tagId] = Tag(tagId, tlv.value, permissions, true)
                } else if (tag.contentEquals(TagIds.getGeneralPurposeTag())) {
                    try {
                        // 2.2.1. The value of the GP TLV is also a TLV (The first Byte is only for permissions)
                        val gp = tlv.value

                        // 2.2.2. The first byte contains the permissions
                        var values = gp[0]

                        // Each flag is tested on its own. Bits that match none of these masks are
                        // ignored.
                        if ((values and Tag.Permission.WRITE_WITHOUT_SECURITY.getMask()) == Tag.Permission.WRITE_WITHOUT_SECURITY.getMask()) {
                            permissions.add(Tag.Permission.WRITE_WITHOUT_SECURITY)
                        }

                        if ((values and Tag.Permission.READ_WITHOUT_SECURITY.getMask()) == Tag.Permission.READ_WITHOUT_SECURITY.getMask()) {
                            permissions.add(Tag.Permission.READ_WITHOUT_SECURITY)
                        }

                        if ((values and Tag.Permission.WRITABLE.getMask()) == Tag.Permission.WRITABLE.getMask()) {
                            permissions.add(Tag.Permission.WRITABLE)
                        }

                        if ((values and Tag.Permission.READABLE.getMask()) == Tag.Permission.READABLE.getMask()) {
                            permissions.add(Tag.Permission.READABLE)
                        }

                        if ((values and Tag.Permission.REMOVE_IF_ABSENT.getMask()) == Tag.Permission.REMOVE_IF_ABSENT.getMask()) {
                            permissions.add(Tag.Permission.REMOVE_IF_ABSENT)
                        }

                        if ((values and Tag.Permission.OVERWRITE_IF_PRESENT.getMask()) == Tag.Permission.OVERWRITE_IF_PRESENT.getMask()) {
                            permissions.add(Tag.Permission.OVERWRITE_IF_PRESENT)
                        }
                        val gpTlvs: List<Tlv>
                        try {
                            // Offset 1 skips the permission byte. The enclosing catch also catches
                            // this JustinException, so a bad entry is only logged.
                            gpTlvs = berTlvCodec.parseTlvs(gp, 1)
                        } catch (e: Exception) {
                            throw JustinException(402)
                        }
                        // A value holding zero TLVs or several TLVs is dropped without an error.
                        if (gpTlvs.size == 1) {
                            val gpTlv = gpTlvs[0]
                            tagId = TagId(ByteArrays.stripLeadingZeros(ByteArrays.longToBytes(gpTlv.tag)))
                            // A general-purpose entry cannot replace a known, root or auth tag.
                            // For a repeated id the first entry wins.
                            if (!isKnownTag(tagId.bytes)
                                && !tagId.bytes.contentEquals(TagIds.getRootTag())
                                && !tagId.bytes.contentEquals(TagIds.getSecondaryAuthTag())
                                && !tagId.bytes
                                    .contentEquals(TagIds.getAuthTag())
                                && !tags.containsKey(tagId)
                            ) {
                                tags[tagId] = Tag(tagId, gpTlv.value, permissions, false)
                            }
                        }
                    } catch (e: Exception) {
                        LOG.error("Error adding general purpose tags", e)
                    }
                }
            }
        }

        // Root, secondary-auth and auth are mandatory. Together with user and owner, a successful
        // result holds at least five tags.
        if (!(tags.containsKey(TagId(TagIds.getRootTag()))
                    && tags.containsKey(TagId(TagIds.getSecondaryAuthTag()))
                    && tags.containsKey(TagId(TagIds.getAuthTag())))
        ) {
            throw JustinException(402)
        }

        return tags
    }

    private fun isKnownTag(tag: ByteArray): Boolean {
        // contentEquals is used because ByteArray equality compares references, not contents.
        for (knownTag in KNOWN_TAGS) {
            if (knownTag.contentEquals(tag)) {
                return true
            }
        }
        return false
    }

}
