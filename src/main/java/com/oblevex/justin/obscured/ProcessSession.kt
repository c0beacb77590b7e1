package com.oblevex.justin.obscured

import au.com.ds.ef.StatefulContext

/**
 * What one legacy lock exchange ([BleAccessProcess]) carries between its states: the state, the
 * lock's nonce (hex) and, at the end, the lock's result and audit.
 */
internal class ProcessSession : StatefulContext() {

    @Volatile
    private var nonceHex: String? = null

    @Volatile
    private var auditPacket: AuditTrailPacket? = null

    fun currentState(): AccessState? = state as AccessState?

    /**
     * Moves the exchange on with [event]; an event the current state has no transition for is
     * dropped.
     */
    fun sendEvent(event: AccessEvent) {
        safeTrigger(event)
    }

    /**
     * Moves the exchange on with [event], which the current state must accept.
     */
    fun triggerEvent(event: AccessEvent) {
        trigger(event)
    }

    fun getNonce(): String? = nonceHex

    fun setNonce(nonce: String?) {
        nonceHex = nonce
    }

    fun getAuditPacket(): AuditTrailPacket? = auditPacket

    fun setAuditPacket(packet: AuditTrailPacket?) {
        auditPacket = packet
    }

    /**
     * Clears what an earlier exchange left: the nonce and the result.
     */
    fun reset() {
        nonceHex = null
        auditPacket = null
    }
}
