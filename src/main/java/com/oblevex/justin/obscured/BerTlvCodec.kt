/*
 * Converts between byte arrays and lists of Tlv records using BER-style tag, length and value
 * encoding. Parsing runs parseTlvs, then tryParseTlv, then parseTlv. parseTlv reads the class and
 * form from the first identifier byte, and readTag, readLength and readValue each consume bytes
 * and hand back the next index. Encoding runs encodeTlvs and encodeTlv, which join the identifier
 * built by TagEncoder, a definite-form length and the raw value. No state is kept between calls;
 * tagMasks is shared read-only data for tag-number encoding.
 */
package com.oblevex.justin.obscured

import kotlin.experimental.and
import kotlin.experimental.or

internal class BerTlvCodec {

    companion object {

        /**
         * Each mask picks one 7-bit group from a 4-byte big-endian number: bits 0-6, 7-13, 14-20
         * and 21-27; bits 28-31 fall in no mask.
         */
        val tagMasks : List<ByteArray> = listOf(byteArrayOf(0.toByte(), 0.toByte(), 0.toByte(), 0x7F.toByte()),
                byteArrayOf(0.toByte(), 0.toByte(), 0x3F.toByte(), 128.toByte()),
                byteArrayOf(0.toByte(), 0x1F.toByte(), 192.toByte(), 0.toByte()),
                byteArrayOf(0x0F.toByte(), 224.toByte(), 0.toByte(), 0.toByte()))

    }

    /**
     * Rounds up via logarithms: n = 3 gives ceil(1.58) = 2 and so 4, n = 4 stays 4, and n = 1
     * gives 1.
     */
    private fun nextPowerOfTwo(n: Int): Int {
        return Math.pow(2.0, Math.ceil(Math.log(n.toDouble()) / Math.log(2.0))).toInt();
    }

    /**
     * Left-pads with zero bytes to a power-of-two size before ByteArrays.toLong, so a 3-byte
     * length such as 01 00 00 becomes 00 01 00 00.
     */
    private fun toLongPadded(data: ByteArray): Long {
        var _data = data
        val padding = nextPowerOfTwo(_data.size) - _data.size
        if (padding > 0) {
            val padded = ByteArray(_data.size + padding)
            System.arraycopy(_data, 0, padded, padding, _data.size)
            _data = padded
        }
        return ByteArrays.toLong(_data)
    }

    /**
     * Returns the length bytes and the index after them. In long form the low 7 bits of the first
     * byte count the length bytes that follow: 82 01 2C yields [01, 2C] and offset + 3.
     */
    private fun readLength(data: ByteArray, offset: Int): Pair<ByteArray, Int> {
        var index = offset
        if (index >= data.size)
            throw IllegalArgumentException("Truncated TLV length")
        val lengthByte = data[index++]
        val length = (lengthByte and 0x7F)
        // High bit clear: the byte itself is the length
        if ((lengthByte.toInt() and 0x7F.inv()).shr(7) == 0x00) {
            return Pair(byteArrayOf(length), index)
        }
        // Rejects more than four length bytes, or a count that runs past the end of data.
        if (length.toInt() > 4 || length.toInt() > data.size - index)
            throw IllegalArgumentException("Invalid TLV length")
        val buffer = ByteArray(length.toInt()) { index++; data[index - 1] }
        return Pair(buffer, index)
    }

    /**
     * Copies exactly length bytes starting at offset and returns the index after them; any range
     * outside data throws.
     */
    private fun readValue(data: ByteArray, length: Long, offset: Int): Pair<ByteArray, Int> {
        if (length < 0 || offset < 0 || offset > data.size || length > (data.size - offset).toLong())
            throw IllegalArgumentException("TLV value exceeds available data")
        val valueBuffer = data.copyOfRange(offset, offset + length.toInt())
        return Pair(valueBuffer, offset + length.toInt())
    }

    

    /**
     * Bit 0x20 of the first identifier byte chooses the form; clear means primitive.
     */
    private fun getEncodingType(input: Byte): TagForm {
        val isPrimitive = (input.toInt().shr(5) and 0x01) == 0x00


        return if (isPrimitive)
            TagForm.Primitive
        else
            TagForm.Constructed

    }

    /**
     * The top two bits give the class, so 0x6F has bits 01 and is Application.
     */
    private fun getTagClass(input: Byte): TagClass {

        val bits = 3 and input.toInt().shr(6)
        return when (bits) {
            0-> TagClass.Universal
            1-> TagClass.Application
            2-> TagClass.ContextSpecific
            3-> TagClass.Private
            else -> throw IllegalArgumentException("this should never happen.")
        }
    }

    /**
     * Parses records back to back from offset until data is used up, or until maxTlvs records are
     * collected when maxTlvs is positive; zero or a negative value means no limit. Malformed input
     * throws from the readers instead of ending the loop.
     */
    fun parseTlvs(data: ByteArray, offset: Int = 0, maxTlvs: Int = -1): List<Tlv> {
        var parserIndex = offset
        val tlvs = mutableListOf<Tlv>()
        while (maxTlvs <= 0 || maxTlvs != tlvs.size) {
            val result = tryParseTlv(data, parserIndex)
            if (!result.first)
                break
            val nextPos = result.second.second
            val tlv = result.second.first
            // nextPos is the number of bytes the record took, not an absolute index, so it is
            // added.
            parserIndex += nextPos
            if (tlv != null)
                tlvs.add(tlv)
        }
        return tlvs
    }

    fun intToBytes(length: Int): ByteArray {
        return ByteArrays.intToBytes(length)
    }

    object TagEncoder {


        /**
         * Places the form's contentType in bit 0x20 of the identifier byte.
         */
        fun encodeTypeBit(contentType: TagForm): Byte {
            return  ( contentType.contentType.toInt().shl(5) and 0x20).toByte()
        }

        /**
         * Places the class bits in the top two bits, masked with 0xC0.
         */
        fun encodeClassBits(classTlv: TagClass): Byte {
            return  ( classTlv.bits.shl(6) and 0xC0).toByte()
        }

        fun newZeroArray(n: Int) : ByteArray {
            val data = ByteArray(n)
            data.fill(0.toByte())
            return data
        }

        // Spreads the tag number over 7-bit groups using the masks
        fun encodeTagNumber(tagNumber: Long): ByteArray? {
            // tagNumber is cut to an Int. Group i is masked out, shifted by i with
            // ByteArrays.shiftLeft and ORed into the accumulated tag; a null from bitwiseOr ends
            // the method with null.
            val bytes = ByteArrays.intToBytes(tagNumber.toInt())
            var tag: ByteArray? = newZeroArray(bytes.size)
            for (i in 0.until(bytes.size)) {
                tag = ByteArrays.bitwiseOr(ByteArrays.shiftLeft(ByteArrays.bitwiseAnd(bytes, tagMasks[i]), i), tag!!)
                if (tag == null)
                    return null
            }
            return tag
        }

        /**
         * ORs class and form bits into the first tag byte, which is the 0x1F lead byte for a high
         * tag number or the number itself for a low one.
         */
        fun encodeIdentifier(tlv: Tlv): ByteArray {

            val classBits: Byte = encodeClassBits(tlv.tagClass)
            val formBit: Byte = encodeTypeBit(tlv.encodingType)
            val tagNumber: ByteArray = encodeTagNumber(tlv.tag)!!
            val tag = encodeTagBytes(tagNumber)
            tag[0] = (tag[0] or classBits or formBit)
            return tag
        }

        // Tag numbers above 30 use the high-tag-number form with a 0x1F lead byte
        fun encodeTagBytes(tag: ByteArray): ByteArray {

            var tagBytes = trimLeadingZeros(tag)
            if (tagBytes.isEmpty())
                return byteArrayOf(0)
            // A single byte up to 30 fits in the low five bits. Anything else gets 0x80
            // continuation bits on all but its last byte and a 0x1F lead, so [01, 48] becomes 1F
            // 81 48. A number that trims to nothing encodes as one zero byte.
            if (tagBytes.size == 1 && tagBytes[0] <= 30) {
                return byteArrayOf(tagBytes[0])
            } else {
                for (i in 0.until(tagBytes.size - 1)) {
                    tagBytes[i] = (tagBytes[i] or 0x80.toByte())
                }
                tagBytes[tagBytes.size - 1] = (tagBytes[tagBytes.size - 1] and 0x7F)
                return ByteArrays.prepend(31.toByte(), tagBytes)
            }
        }

        // Returns the bytes from the first non-zero byte to the end
        fun trimLeadingZeros(data: ByteArray): ByteArray {
            var start = -1
            var i = 0
            while (i < data.size) {
                if (data[i] != 0x00.toByte()) {
                    start = i
                    break
                }
                ++i
            }
            // All-zero or empty input gives an empty array.
            return if (start != -1)
                data.copyOfRange(start, data.size)
            else
                ByteArray(0)
        }
    }

    /**
     * The value's size goes through intToBytes, then encodeDefiniteLength.
     */
    private fun encodeTlvLength(tlv: Tlv): ByteArray {
        return encodeDefiniteLength(intToBytes(tlv.value.size))
    }

    private fun encodeTlvValue(tlv: Tlv): ByteArray {
        return tlv.value
    }


    /**
     * An empty list makes reduce throw UnsupportedOperationException, so encodeTlvs needs at least
     * one record.
     */
    fun concatenate(blocks: List<ByteArray>): ByteArray {

        return blocks.reduce { acc, bytes -> acc.plus(bytes) }

    }
    /**
     * Lengths that need more than one byte, or whose single byte is 128 or more, use long form:
     * 0x80 plus the count of length bytes, then the bytes themselves. Trimmed [01, 2C] (300)
     * becomes 82 01 2C.
     */
    fun encodeDefiniteLength(length: ByteArray): ByteArray {
        var result = byteArrayOf()
        val trimmedLength = TagEncoder.trimLeadingZeros(length)
        // Short form: a length within 0 - 127 fits in a single byte.
        if (trimmedLength.isEmpty()) {
            result = byteArrayOf(0)
        } else if (trimmedLength.size == 1 && Integer.compareUnsigned(trimmedLength[0].toUByte().toInt(), 0x80) < 0) {
            result = byteArrayOf(trimmedLength[0])
        } else {
            result = ByteArrays.prepend((0x80 or trimmedLength.size).toByte(), trimmedLength)
        }
        return result
    }

    /**
     * Each byte, counted from the end, is isolated in its own array, shifted right by its distance
     * i with ByteArrays.shiftRight and ORed into result. The result is then left-padded to a
     * power-of-two size for ByteArrays.toLong.
     */
    private fun bytesToLong(data: ByteArray): Long {
        var result: ByteArray? = ByteArray(data.size)
        var index = data.size - 1
        for (i in data.indices) {
            val dataTemp = ByteArray(data.size)
            dataTemp[index] = data[index]
            index--
            result = result?.let { ByteArrays.bitwiseOr(ByteArrays.shiftRight(dataTemp, i), it) }
        }
        result!!
        var padding = nextPowerOfTwo(result.size) - result.size
        if (padding > 0) {
            val padded = ByteArray(result.size + padding)
            System.arraycopy(result, 0, padded, padding, result.size)
            result = padded
        }
        return ByteArrays.toLong(result)
    }



    /**
     * Reads class and form from the first byte before readTag moves past it. Returns the record
     * with the count of bytes consumed from offset.
     */
    private fun parseTlv(data: ByteArray, offset: Int): Pair<Tlv, Int> {
        var parserIndex = offset
        val currentByte = data[parserIndex]

        val tagClass = getTagClass(currentByte)
        val encodingType = getEncodingType(currentByte)
        val tagPair = readTag(data, parserIndex)
        parserIndex = tagPair.second
        val tagNumber = bytesToLong(tagPair.first)

        val lengthPair = readLength(data, parserIndex)
        parserIndex = lengthPair.second

        val valuePair = readValue(data, toLongPadded(lengthPair.first), parserIndex)
        parserIndex = valuePair.second
        val value = valuePair.first

        val tlv = Tlv(tagClass, encodingType, tagNumber, value)
        val position = parserIndex - offset
        return Pair(tlv, position)
    }

    /**
     * Writes identifier, length and value one after another into a single array sized for all
     * three.
     */
    private fun encodeTlv(tlv: Tlv): ByteArray {
        val identifier = TagEncoder.encodeIdentifier(tlv)
        val length = encodeTlvLength(tlv)
        val value = encodeTlvValue(tlv)
        val result = TagEncoder.newZeroArray(identifier.size + length.size + value.size)
        var position = 0
        System.arraycopy(identifier, 0, result, position, identifier.size)
        position += identifier.size
        System.arraycopy(length, 0, result, position, length.size)
        position += length.size
        System.arraycopy(value, 0, result, position, value.size)
        return result
    }

    fun encodeTlvs(tlvs: List<Tlv>): ByteArray {
        return concatenate(tlvs.map { encodeTlv(it) })
    }

    /**
     * The low five bits hold the tag number unless all five are set (0x1F). In that case each
     * following byte adds its low 7 bits while its high bit is set, so 5F 20 yields [20] and
     * offset + 2. Class and form bits are dropped here.
     */
    private fun readTag(data: ByteArray, offset: Int): Pair<ByteArray, Int> {
        var index = offset

        if (index >= data.size)
            throw IllegalArgumentException("Truncated TLV tag")
        var tagNumber = data[index++]

        tagNumber = (tagNumber and 0x1F)

        if (tagNumber != 0x1F.toByte()) {
            return Pair(byteArrayOf(tagNumber), index)
        }

        val buffer = ArrayList<Byte>()
        var currentByte: Byte
        do {
            if (index >= data.size)
                throw IllegalArgumentException("Truncated TLV tag")
            currentByte = data[index++]
            buffer.add((currentByte and 0x7F))
        } while ((currentByte.toInt().shr(7) and 0x01) == 0x01)
        return Pair(buffer.toByteArray(), index)}



    /**
     * Reports false only when offset is at or past the end of data; parse errors propagate as
     * exceptions.
     */
    private fun tryParseTlv(data: ByteArray, offset: Int): Pair<Boolean, Pair<Tlv?, Int>> {
        if (offset >= data.size)
            return Pair(false, Pair(null, 0))

        val result = parseTlv(data, offset)
        return Pair(true, result)
    }



}
