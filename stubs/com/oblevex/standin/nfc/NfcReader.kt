// Stand-in for an NFC door reader (outside hardware): it hands APDUs to the app's card emulation service as Android does.
package com.oblevex.standin.nfc

import android.nfc.cardemulation.HostApduService
import com.oblevex.justin.obscured.BerTlvCodec
import com.oblevex.justin.obscured.StackVersion
import com.oblevex.justin.obscured.StackVersionDetector
import com.oblevex.justin.obscured.TagIds
import com.oblevex.justin.obscured.Tlv
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * A door reader talking to [service] the way Android routes a reader's APDUs to it
 * ([HostApduService.processCommandApdu], then [HostApduService.onDeactivated] when the field is
 * gone). It selects the app's AID ([StackVersionDetector.AID]) and expects the ISO 7816 stack's
 * version ([StackVersion.STACK_ISO7816]), then sends the NFC protocol's commands (00 OPEN key id,
 * 01 CLOSE result, 02 READ TAG id, 03 WRITE TAG id data) over ISO 7816-4: a command of up to 255
 * bytes is one request `00 01 00 00 Lc data Le`; a longer one goes as `10 C2 00 00 Lc data`
 * fragments that such a request ends; an answer ending `61 XX` is fetched on with GET RESPONSE
 * `00 C0 00 00 Le`. Each command answers a status byte (00 ok, 01 error, 02 not found) and, for
 * a read, the tag's data.
 */
class NfcReader(private val service: HostApduService, private val le: Int = 0xFF) {

    /**
     * The card answered with status word [statusWord] instead of 90 00.
     */
    class StatusException(val statusWord: Int) : Exception("Status word %04X".format(statusWord))

    /**
     * Selects the app; true when it answers with the stack version this reader speaks.
     *
     * @throws StatusException when the card does not answer 90 00
     */
    fun select(): Boolean {
        val apdu = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, StackVersionDetector.AID.size.toByte()) +
            StackVersionDetector.AID + byteArrayOf(0x00)
        val answer = service.processCommandApdu(apdu, null)
        if (statusWord(answer) != 0x9000) throw StatusException(statusWord(answer))
        return answer.contentEquals(StackVersion.STACK_ISO7816.responseBytes())
    }

    /**
     * OPEN for the key of [installationId] (its UTF-8 bytes are the key id); the status byte.
     */
    fun open(installationId: String): Int =
        command(byteArrayOf(0x00) + installationId.toByteArray(StandardCharsets.UTF_8))[0].toInt()

    /**
     * READ TAG [tagId]: the tag's data, or null when the status is not ok.
     */
    fun readTag(tagId: ByteArray): ByteArray? {
        val answer = command(byteArrayOf(0x02) + tagId)
        return if (answer[0].toInt() == 0) answer.copyOfRange(1, answer.size) else null
    }

    /**
     * WRITE TAG [tagId] with [data]; the status byte.
     */
    fun writeTag(tagId: ByteArray, data: ByteArray): Int = command(byteArrayOf(0x03) + tagId + data)[0].toInt()

    /**
     * Writes this reader's audit of the opening to the key's audit tag: the result byte, the
     * record (TLV 02: door and time) and a 16-byte digest of it standing for the lock's signature
     * (TLV 01); the status byte.
     */
    fun writeAudit(door: String, result: Int): Int {
        val record = "$door;${System.currentTimeMillis()};$result".toByteArray(StandardCharsets.UTF_8)
        val signature = MessageDigest.getInstance("SHA-256").digest(record).copyOf(16)
        val tlvs = BerTlvCodec().encodeTlvs(listOf(Tlv(2, record), Tlv(1, signature)))
        lastAudit = record + signature
        return writeTag(TagIds.audit(), byteArrayOf(result.toByte()) + tlvs)
    }

    /**
     * The record and signature of the last audit written.
     */
    var lastAudit: ByteArray? = null
        private set

    /**
     * CLOSE with the opening's [result]; the status byte.
     */
    fun close(result: Int): Int = command(byteArrayOf(0x01, result.toByte()))[0].toInt()

    /**
     * The field is gone.
     */
    fun leave() = service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS)

    /**
     * Sends one protocol command and returns its answer without the status word.
     *
     * @throws StatusException when the card does not answer 90 00
     */
    fun command(payload: ByteArray): ByteArray {
        var rest = payload
        while (rest.size > 0xFF) {
            transceive(byteArrayOf(0x10, 0xC2.toByte(), 0x00, 0x00, 0xFF.toByte()) + rest.copyOf(0xFF))
            rest = rest.copyOfRange(0xFF, rest.size)
        }
        return transceive(byteArrayOf(0x00, 0x01, 0x00, 0x00, rest.size.toByte()) + rest + byteArrayOf(le.toByte()))
    }

    private fun transceive(apdu: ByteArray): ByteArray {
        var answer = service.processCommandApdu(apdu, null)
        var data = byteArrayOf()
        while (true) {
            val sw = statusWord(answer)
            data += answer.copyOf(answer.size - 2)
            when {
                sw == 0x9000 -> return data
                sw shr 8 == 0x61 -> answer = service.processCommandApdu(byteArrayOf(0x00, 0xC0.toByte(), 0x00, 0x00, le.toByte()), null)
                else -> throw StatusException(sw)
            }
        }
    }

    private fun statusWord(answer: ByteArray): Int =
        ((answer[answer.size - 2].toInt() and 0xFF) shl 8) or (answer[answer.size - 1].toInt() and 0xFF)
}
