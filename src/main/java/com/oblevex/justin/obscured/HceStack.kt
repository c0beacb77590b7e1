package com.oblevex.justin.obscured

import com.oblevex.justinmobile.obscured.TextMessageException
import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * The opening session behind the ISO 7816 layer: each whole request of the reader goes to a
 * [JustinProtocolManager] and its answer goes back. The reader's OPEN names the key (the hex of
 * its id bytes is the [DigitalKeyRetrieveParams] identifier) and [retriever] supplies it; a key
 * that can't be had is reported to the app's [EventListener] (its JustinException, else 402) and
 * the reader gets NOT FOUND. When the reader closes the opening, the listener gets the key as
 * the reader left it and then the result with the audit trail the reader wrote to the audit tag.
 * There is no secure session: the protocol runs without one.
 */
internal class HceStack(
    private val stackVersion: StackVersion,
    private val retriever: DigitalKeyRetriever
) : ProtocolOutput {

    private val logger = LogWriterFactory.getLogger(HceStack::class.java)

    private var protocol = JustinProtocolManager(LocalStateCoordinator(), this)
    private var key: DigitalKey? = null
    private var params: DigitalKeyRetrieveParams? = null

    /**
     * The longest answer the transport takes; none while not set.
     */
    private var maxResponseLength = -1

    /**
     * The protocol's answer to [request].
     *
     * @throws TextMessageException when the request is no protocol command or the answer is
     * longer than the transport takes
     */
    fun processData(request: ByteArray): ByteArray {
        logger.debug("HCE session ($stackVersion), request of ${request.size} bytes")
        val response = protocol.processCommand(request, false)
        if (maxResponseLength >= 0 && response.size > maxResponseLength) {
            throw TextMessageException("Response longer than $maxResponseLength bytes")
        }
        if (request[0] == CLOSE && response[0] == JustinProtocolManager.ResultStatus.SUCCESS.code) {
            deliverResult(request[1])
        }
        return response
    }

    fun setMaxResponseLength(maxResponseLength: Int) {
        this.maxResponseLength = maxResponseLength
    }

    /**
     * Drops the opening: the protocol is READY again and the key is forgotten.
     */
    fun cleanUp() {
        protocol = JustinProtocolManager(LocalStateCoordinator(), this)
        key = null
        params = null
    }

    /**
     * Drops the opening and the transport's limit.
     */
    fun reset() {
        cleanUp()
        maxResponseLength = -1
    }

    override fun retrieveKey(): DigitalKey = fetch(DigitalKeyRetrieveParams(null))

    override fun parseOpen(input: ByteArray): Pair<DigitalKey, Boolean> {
        val keyId = ByteArrays.toHex(input.copyOfRange(1, input.size))
        return Pair(fetch(DigitalKeyRetrieveParams(keyId)), true)
    }

    private fun fetch(request: DigitalKeyRetrieveParams): DigitalKey {
        try {
            return retriever.retrieve(request).also {
                key = it
                params = request
            }
        } catch (e: Exception) {
            logger.error("HCE session, no key for ${request.identifier()}")
            ServiceLocator.eventListener()?.onError(e as? JustinException ?: JustinException(402))
            throw e
        }
    }

    private fun deliverResult(opResult: Byte) {
        val listener = ServiceLocator.eventListener() ?: return
        val key = key ?: return
        (listener as? KeyUpdateEventListener)?.onDigitalKeyUpdated(key, params ?: DigitalKeyRetrieveParams(null))
        val audit = key.getTag(TagId(TagIds.audit()))?.data ?: byteArrayOf(opResult)
        listener.onSuccess(AuditTrailPacket(audit).toAuditTrail())
    }

    private companion object {
        const val CLOSE: Byte = 1
    }
}
