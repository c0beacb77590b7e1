/*
 * Builds audit packets byte by byte: a result byte, then TLVs with tag 1 for the signature and tag
 * 2 for the payload. The tests check the header bytes, the signed data and the uploadable audit
 * trail. The trail's audit data is Base64 (NO_WRAP) of UTF-8 JSON holding a version and the signed
 * data.
 */
package com.oblevex.justin.obscured

import android.app.Application
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuditTrailPacketTest {

    @Test
    fun signedPacketBecomesAnUploadableAuditTrail() {
        // Sixteen signature bytes 0xF0..0xFF give length 0x10, and thirteen payload bytes
        // 0x01..0x0D give length 0x0D. That makes 1+2+16+2+13 = 34 raw bytes.
        val signature = ByteArray(16) { (0xF0 + it).toByte() }
        val payload = ByteArray(13) { (it + 1).toByte() }
        // Result 2 (granted), then the signature (tag 1) and the payload (tag 2) as the lock sends them.
        val raw = HexUtils.toBytes("02" + "0110" + ByteArrays.toHex(signature) + "020D" + ByteArrays.toHex(payload))
        val packet = AuditTrailPacket(raw)
        assertArrayEquals(raw, packet.getHeaderBytes())
        // The signed data reverses the wire order, payload first and then signature: 13+16 = 29
        // bytes.
        assertArrayEquals(payload + signature, packet.getSignedData())

        val trail = packet.toAuditTrail()
        assertEquals(2, trail.opResult())
        val json = JSONObject(String(Base64.decode(trail.auditData(), Base64.NO_WRAP), Charsets.UTF_8))
        assertEquals("v1", json.getString("version"))
        assertArrayEquals(payload + signature, Base64.decode(json.getString("data"), Base64.NO_WRAP))
    }

    @Test
    fun packetWithoutSignedAuditCarriesOnlyTheResult() {
        val statusOnly = AuditTrailPacket(byteArrayOf(0x8B.toByte()))
        // 0x8B comes back as 139 rather than a negative value, so the result byte is read
        // unsigned.
        assertEquals(0x8B, statusOnly.toAuditTrail().opResult())
        assertNull(statusOnly.toAuditTrail().auditData())
        // A packet of only the result byte still yields two header bytes, with 0x00 after the
        // result.
        assertArrayEquals(byteArrayOf(0x8B.toByte(), 0), statusOnly.getHeaderBytes())
        // A payload without a signature is not uploadable.
        assertNull(AuditTrailPacket(HexUtils.toBytes("030203AABBCC")).toAuditTrail().auditData())
        // Here the bytes are result 3, then tag 2 with length 3 and value AABBCC. The result is
        // still read even though no audit data is produced.
        assertEquals(3, AuditTrailPacket(HexUtils.toBytes("030203AABBCC")).toAuditTrail().opResult())
    }
}
