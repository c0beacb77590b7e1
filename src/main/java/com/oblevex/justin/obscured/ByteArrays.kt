package com.oblevex.justin.obscured

import java.nio.ByteBuffer
import kotlin.experimental.inv

internal object ByteArrays {

    /**
     * Positions outside the array read as [default], so the shift loops can read past either end
     * without bounds checks.
     */
    fun byteOrDefault(data: ByteArray, position: Int, default: Byte): Byte =
        if (position >= 0 && position < data.size) data[position] else default

    /**
     * Returns a copy of the given array, with zero or more bytes removed
     * from the beginning of the array.
     *
     * @param input byte array to be stripped
     * @return a new byte array, without leading zeros
     */
    fun stripLeadingZeros(input: ByteArray): ByteArray {
        // An empty or all-zero input yields a single zero byte, never an empty array.
        val firstNonZero = input.indexOfFirst { elem -> elem != 0.toByte() }
        return if (firstNonZero == -1)
            byteArrayOf(0)
        else
            input.copyOfRange(firstNonZero, input.size)
    }


    /**
     * Return a long from byte array
     *
     * @param byteArray byte array to get long from
     * @return long  value
     */
    fun toLong(byteArray: ByteArray): Long {
        // Big-endian and unsigned per byte: {0x01, 0xFF} gives 0x01FF = 511. Beyond 8 bytes the
        // leading bytes are shifted out of the Long.
        return byteArray.fold(0L) { product, byte ->
            (product.shl(8)).plus(byte.toUByte().toLong())
        }
    }

    /**
     * Returns the hexadecimal representation of the given byte
     *
     * @param data the byte to be represented, in binary format
     * @return the representation of the byte: in the format HH
     */
    fun byteToHex(data: Byte): String = String.format("%02X", data.toInt() and 0xff)

    /**
     * Returns the hexadecimal representation of the given byte array
     *
     * @param data the byte array to be represented, in binary format
     * @return the representation of the byte array: in the format HH * size
     */
    fun toHex(data: ByteArray): String {
        val output = StringBuilder()
        // Two upper-case hex digits per byte, so the output length is twice data.size.
        for (b in data) {
            output.append(byteToHex(b))
        }
        return output.toString()
    }

    /**
     * Creates a new byte array and prepends [first] to the beginning of [second].
     */
    fun prepend(first: Byte, second: ByteArray): ByteArray {
        val result = ByteArray(second.size + 1)
        System.arraycopy(second, 0, result, 1, second.size)
        result[0] = first
        return result
    }

    /**
     * Returns a byte array representing [n] in the big-endian order.
     * The byte array has 4 fixed-size bytes.
     *
     * @param n integer to be transformed in byte array
     * @return byte array value corresponding to given input
     */
    fun intToBytes(n: Int): ByteArray = ByteBuffer.allocate(Integer.BYTES).putInt(n).array()

    /**
     * Long number shall be written using maximum 8 bytes. Most significant digit
     * is digit most to the left.

     * @param number to convert
     * @return byte array with a long number
     */
    fun longToBytes(number: Long) = ByteBuffer.allocate(Long.SIZE_BYTES).apply {
        putLong(number)
    }.array()


    fun copyArray(array: ByteArray?): ByteArray? = if (array != null) {
        array.clone()
    } else {
        null
    }

    /**
     * Shifts the whole byte array to the left by the given number of bits.
     *
     * @param data byte array to be shifted
     * @param numberOfBitsToShift number of bits to shift
     * @return byte array with the shift
     */
    fun shiftLeft(data: ByteArray?, numberOfBitsToShift: Int): ByteArray {
        // data must not be null. The result keeps data.size; bits shifted past index 0 are dropped
        // and vacated low-order bits are zero.
        val output = ByteArray(data!!.size)
        // A non-zero multiple of 8 is treated as one byte fewer plus a full 8-bit shift, and
        // bytesOverlapping is reduced to match. For example, shifting {0x12, 0x34, 0x56} by 12
        // gives r = 4 and bytesToShift = 1, so the result is {0x45, 0x60, 0x00}.
        var remainingPartOfBytes: Int = numberOfBitsToShift % 8
        if (numberOfBitsToShift == 0) {
            remainingPartOfBytes = 0
        } else if (remainingPartOfBytes == 0) {
            remainingPartOfBytes = 8
        }
        val bytesToShift = numberOfBitsToShift / 8
        // Low r bits take the carry from the next byte. With r = 8 the mask is 0xFF and
        // inverseMask is 0, so each output byte is copied whole from a later position.
        val mask: Byte =
            ((1 shl remainingPartOfBytes) - 1).toByte()
        val inverseMask = mask.toInt().inv() and 0xff
        // The last bytesToShift bytes are zero; the loop below only fills lower indices.
        for (i in 0 until bytesToShift) {
            output[data.size - i - 1] =
                BYTE_ZERO
        }
        val bytesOverlapping: Int =
            if (bytesToShift == 0 || remainingPartOfBytes != 8) bytesToShift else bytesToShift - 1
        for (i in (data.size - bytesToShift - 1) downTo 0) {
            val tmp2: Byte =
                byteOrDefault(data, i + bytesOverlapping, BYTE_ZERO)
            val tmp1: Byte =
                byteOrDefault(data, i + bytesOverlapping + 1, BYTE_ZERO)
            output[i] =
                (tmp2.toInt() shl remainingPartOfBytes and inverseMask or 0 or (tmp1.toInt() and 0xff ushr 8 - remainingPartOfBytes and mask.toInt()))
                    .toUByte().toByte()
        }
        return output
    }

    /**
     * Rotates the array, depending on the direction of the arrow.
     * If the array length is empty, it returns null.
     * If the array length is 1, it returns the original array.
     *
     * @param arr byte array to be rotated
     * @param direction direction for rotation
     * @return array with bytes rotated
     */
    fun rotate(arr: ByteArray, direction: Direction): ByteArray? = when {
        // A single-byte array is returned as the same instance, not a copy. All other non-empty
        // sizes return a new array.
        arr.isEmpty() -> null
        arr.size == 1 -> arr
        direction == Direction.LEFT -> rotateLeft(arr)
        else -> rotateRight(arr)
    }

    /**
     * Returns null when the lengths differ, with no truncation or padding.
     */
    fun bitwiseAnd(data: ByteArray, that: ByteArray): ByteArray? =
        if (data.size != that.size) null
        else ByteArray(data.size) { i ->
            (data[i].toInt() and that[i].toInt()).toByte()
        }

    /**
     * Creates a new byte array and rotates bytes to the left
     *
     * @param arr byte array to be rotated
     * @return rotated byte array
     */
    fun rotateLeft(arr: ByteArray): ByteArray {
        // Requires a non-empty array, since arr[0] is read first: {1, 2, 3} becomes {2, 3, 1}.
        val left = ByteArray(arr.size)
        val tmp = arr[0]
        System.arraycopy(arr, 1, left, 0, arr.size - 1)
        left[arr.size - 1] = tmp
        return left
    }

    /**
     * Shifts the whole byte array to the right by the given number of bits.
     *
     * @param data byte array to be shifted
     * @param numberOfBitsToShift number of bites to shift
     * @return byte array with the shift
     */
    fun shiftRight(data: ByteArray, numberOfBitsToShift: Int): ByteArray {
        // numberOfBitsToShift must not exceed 8 * data.size, or the zero-fill loop indexes past
        // the array. Shifting {0x12, 0x34, 0x56} by 12 gives {0x00, 0x01, 0x23}.
        val output = ByteArray(data.size)
        var remainingPartOfBytes: Int = numberOfBitsToShift % 8
        if (numberOfBitsToShift == 0) {
            remainingPartOfBytes = 0
        } else if (remainingPartOfBytes == 0) {
            remainingPartOfBytes = 8
        }
        val bytesToShift = numberOfBitsToShift / 8
        val inverseRemainingPartOfBytes: Int = 8 - remainingPartOfBytes
        // The mask keeps the 8 - r bits of the current byte after the shift. The sign bits brought
        // in by shr on a negative byte are cleared by this mask.
        val mask: Byte =
            ((1 shl inverseRemainingPartOfBytes) - 1).toByte()
        val inverseMask: Byte = mask.inv()
        for (i in 0 until bytesToShift) {
            output[i] =
                BYTE_ZERO
        }
        val bytesOverlapping: Int =
            if (bytesToShift == 0 || remainingPartOfBytes != 8) bytesToShift else bytesToShift - 1
        for (i in bytesToShift until data.size) {
            val tmp1: Byte =
                byteOrDefault(data, i - bytesOverlapping - 1, BYTE_ZERO)
            val tmp2: Byte =
                byteOrDefault(data, i - bytesOverlapping, BYTE_ZERO)
            output[i] =
                (tmp2.toInt() shr remainingPartOfBytes and mask.toInt() or (tmp1.toInt() shl inverseRemainingPartOfBytes and inverseMask.toInt()))
                    .toUByte().toByte()
        }
        return output
    }

    /**
     * The result is a new array unless both inputs are null, in which case it is null.
     */
    fun concat(first: ByteArray?, second: ByteArray?): ByteArray? = if (null == first) copyArray(second)
    else if (null == second) copyArray(first)
    else first.copyOf(first.size + second.size).apply {
        System.arraycopy(second, 0, this, first.size, second.size)
    }

    /**
     * Create a new byte array and rotate elements to the right
     * @param arr byte array to rotate
     * @return rotated byte array
     */
    fun rotateRight(arr: ByteArray): ByteArray {
        // Requires a non-empty array: {1, 2, 3} becomes {3, 1, 2}.
        val right = ByteArray(arr.size)
        val tmp = arr[arr.size - 1]
        System.arraycopy(arr, 0, right, 1, arr.size - 1)
        right[0] = tmp
        return right
    }

    /**
     * Calculates the bitwise inclusive OR
     *
     * @param data the left term
     * @param that the right term
     * @return the bitwise inclusive OR, null if arrays have different lengths
     */
    fun bitwiseOr(data: ByteArray, that: ByteArray): ByteArray? =
        if (data.size != that.size) null
        else ByteArray(data.size) { i ->
            (data[i].toInt() or that[i].toInt()).toByte()
        }
}
