package com.oblevex.justin.obscured

/**
 * One BER-TLV as [BerTlvCodec] reads and writes it: class, form, tag number and value.
 */
internal class Tlv(
    val tagClass: TagClass,
    val encodingType: TagForm,
    val tag: Long,
    val value: ByteArray
) {
    /**
     * A universal, primitive TLV.
     */
    constructor(tag: Long, value: ByteArray) : this(TagClass.Universal, TagForm.Primitive, tag, value)
}
