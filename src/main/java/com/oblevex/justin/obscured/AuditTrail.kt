package com.oblevex.justin.obscured

/**
 * The outcome of an opening as a lock reports it: the operation result byte and the signed audit
 * to upload to the cloud service ([AuditTrailPacket.toAuditTrail]). The SDK hands it to the app
 * as the opening's result.
 */
class AuditTrail(private val status: Byte, private val auditData: String?) {

    /**
     * The lock's operation result, 0 to 255 (2 granted, 3 rejected, ...).
     */
    fun opResult(): Int = status.toInt() and 0xFF

    /**
     * Base64 of the audit JSON, or null when the lock sent no signed audit.
     */
    fun auditData(): String? = auditData

    /**
     * [opResult], read as a property by the opening screen.
     */
    val opResult: Int
        get() = opResult()

    /**
     * [auditData], the message the opening screen stores as the audit.
     */
    val message: String?
        get() = auditData
}
