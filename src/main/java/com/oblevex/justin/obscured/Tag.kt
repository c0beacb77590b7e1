package com.oblevex.justin.obscured

/**
 * One tag of a digital key: its [id], its value bytes [data] and what a lock or reader may do
 * with it ([permissions]).
 *
 * Raw tags ([isRaw]: root, auth and secondary auth, see [TagIds]) are the key's own credentials.
 * They sit at the top level of the key image, carry no permissions, are readable by the NFC
 * protocol without access checks and never writable, and a key update always replaces them.
 * Every other tag travels in a general-purpose entry with a permission byte.
 */
class Tag(
    val id: TagId,
    var data: ByteArray,
    val permissions: List<Permission>,
    val isRaw: Boolean
) {

    /**
     * The value as upper-case hex text, two characters per byte.
     */
    fun value(): String = ByteArrays.toHex(data)

    /**
     * How logs name the value without showing it, a key's secrets among them: its length.
     */
    val label: String
        get() = "${data.size} bytes"

    /**
     * What a tag allows, as bits of the permission byte of a general-purpose entry. The first
     * four govern the NFC protocol's READ TAG and WRITE TAG; the last two govern
     * [DigitalKey.merge] for tags that are not raw.
     */
    enum class Permission(private val mask: Byte) {
        READABLE(0x01),
        WRITABLE(0x02),
        READ_WITHOUT_SECURITY(0x04),
        WRITE_WITHOUT_SECURITY(0x08),
        /** Removed from the key when a key update no longer holds it. */
        REMOVE_IF_ABSENT(0x10),
        /** Replaced by the updated tag when a key update holds it. */
        OVERWRITE_IF_PRESENT(0x20);

        fun getMask(): Byte = mask
    }
}
