/*
 * Parses a status byte followed by BER-TLV data, keeping tag 1 as the signature and tag 2 as the
 * payload, and builds an AuditTrail from them. toAuditTrail joins payload then signature, puts
 * that in Base64 inside a JSON object with a version field, and Base64-encodes the JSON text
 * again. The status always passes through unchanged.
 */
package com.oblevex.justin.obscured

import android.util.Base64
import org.json.JSONObject
import java.nio.charset.Charset

class AuditTrailPacket(rawData: ByteArray) {

    private val logger = LogWriterFactory.getLogger(AuditTrailPacket::class.java)

    var status: Byte = 0
    var header = byteArrayOf(0, 0)
    var signature: ByteArray? = null
    var payload: ByteArray? = null

    init {
        if (rawData.isNotEmpty()) {
            // Input of one to three bytes keeps only the status, with the header padded by a zero:
            // [0x05] gives status 5 and header [5, 0]. Empty input leaves both defaults.
            if (rawData.size < 4) { // No service data or tlv data, just status
                status = rawData[0]
                header = byteArrayOf(status, 0)
            } else {
                // The header refers to the same array as rawData, including the status byte.
                header = rawData
                status = rawData[0]
                val tlvData = ByteArray(rawData.size - 1)
                System.arraycopy(rawData, 1, tlvData, 0, tlvData.size)

                val tlvList = BerTlvCodec().parseTlvs(tlvData)
                for (tlv in tlvList) {
                    // Any other tag is ignored, and a repeated tag overwrites the earlier value.
                    if (tlv.tag == 1L) {
                        signature = tlv.value
                    } else if (tlv.tag == 2L) {
                        payload = tlv.value
                    }
                }
            }
        }
    }

    fun toAuditTrail(): AuditTrail {
        var auditTrailStr: String? = null
        try {
            val signedData = getSignedData()
            // If either part is missing, the AuditTrail carries the status with a null string.
            if (signedData != null) {
                auditTrailStr = JSONObject().apply {
                    put("data", Base64.encodeToString(signedData, Base64.NO_WRAP))
                    put("version", "v1")
                }.toString()

                auditTrailStr = Base64.encodeToString(
                    auditTrailStr.toByteArray(Charset.forName("UTF-8")),
                    Base64.NO_WRAP
                )
            }
        } catch (e: Exception) {
            // On any exception, the status is still returned, with a null string.
            logger.error("Error parsing audit trail information")
            auditTrailStr = null
        }

        return AuditTrail(status, auditTrailStr)
    }

    fun getSignedData(): ByteArray? {
        val payload = this.payload
        val signature = this.signature

        // The payload comes first and the signature second in the joined bytes.
        return if (payload != null && signature != null) {
            ByteArrays.concat(payload, signature)
        } else {
            null
        }
    }

    fun getHeaderBytes(): ByteArray = header

    companion object
}
