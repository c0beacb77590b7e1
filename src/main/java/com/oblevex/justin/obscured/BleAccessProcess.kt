/*
 * Runs a Bluetooth LE access exchange with a lock as an EasyFlow state machine driven by events
 * from JustinBleService. Setting a digital key starts the machine and enables indications. A
 * descriptor-write report then triggers writing the LPR tag data, and the lock's reply supplies a
 * nonce. The nonce is AES-CBC encrypted with the MAC tag data and written back. The lock's final
 * reply becomes an AuditTrailPacket that is reported through ProcessCallback. Every state enter
 * callback and onBleAction share one ProcessSession holding the current state, nonce and audit
 * packet, and any disconnect or unexpected reply returns it to IDLE with an error.
 */
package com.oblevex.justin.obscured

import android.content.Context
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import java.util.UUID
import au.com.ds.ef.EasyFlow
import au.com.ds.ef.FlowBuilder
import au.com.ds.ef.SyncExecutor

/**
 * Combines the state machine built here with BLE actions received through BleProcess, reporting
 * the outcome once per run to processCallback.
 */
internal class BleAccessProcess(
    context: Context,
    justinBleService: JustinBleService,
    processCallback: ProcessCallback,
    justinProcessStatus: JustinProcessStatus
) : BleProcess(context, justinBleService, justinProcessStatus) {

    private val logger = LogWriterFactory.getLogger(BleAccessProcess::class.java)

    private val processCallback = processCallback

    /**
     * Holds the state, the lock nonce and the final audit packet for the current run;
     * onDigitalKeySet resets it before each start.
     */
    private var session: ProcessSession

    /**
     * Stays null until buildStateMachine runs; the setup calls use safe calls on it, so they do
     * nothing while it is null.
     */
    private var stateMachine: EasyFlow<ProcessSession>? = null

    init {
        // Must run before setupCallbacks, because the callbacks are registered on stateMachine
        // through safe calls and would be skipped if it were still null.
        buildStateMachine()
        setupCallbacks()
        session = ProcessSession()
    }

    /**
     * Builds the state machine of the process.
     */
    fun buildStateMachine() {
        // Makes repeated calls a no-op, so the transitions and their registered callbacks are
        // never replaced.
        if (stateMachine != null) return

        // The main path is IDLE, ENABLE_INDICATION, WRITE_IDD_AND_AT, WRITE_SIGNED_RANDOM,
        // PROCESS_OK. A disconnect returns to IDLE from every non-idle state, and
        // unexpectedResponse does so only from the two states that wait for a lock reply.
        stateMachine = FlowBuilder.from<ProcessSession>(AccessState.IDLE) // From IDLE state
            .transit<ProcessSession>(
                FlowBuilder.on(AccessEvent.enableIndication).to(AccessState.ENABLE_INDICATION).transit(
                    FlowBuilder.on(AccessEvent.writeIddAndAt).to(AccessState.WRITE_IDD_AND_AT).transit(
                        FlowBuilder.on(AccessEvent.writeIddAndAtAck).to(AccessState.WRITE_SIGNED_RANDOM).transit(
                            FlowBuilder.on(AccessEvent.writeRandomSignedAck).to(AccessState.PROCESS_OK).transit(
                                FlowBuilder.on(AccessEvent.disconnect).to(AccessState.IDLE),
                            ),
                            FlowBuilder.on(AccessEvent.unexpectedResponse).to(AccessState.IDLE),
                            FlowBuilder.on(AccessEvent.disconnect).to(AccessState.IDLE),
                        ),
                        FlowBuilder.on(AccessEvent.unexpectedResponse).to(AccessState.IDLE),
                        FlowBuilder.on(AccessEvent.disconnect).to(AccessState.IDLE),
                    ),
                    FlowBuilder.on(AccessEvent.disconnect).to(AccessState.IDLE),
                )
            )
            .executor(SyncExecutor())
    }

    override fun onBleAction(action: String, data: String?) {
        // While Bluetooth is not ready, every action, including connect and disconnect reports, is
        // answered only with error 407 and does not change the session.
        if (!getProcessStatus().isBluetoothReady()) {
            processCallback.onError(JustinException(407))
            return
        }
        when (action) {
            JustinBleService.ACTION_GATT_CONNECTED -> {
                getProcessStatus().setConnected(true)
            }
            JustinBleService.ACTION_GATT_DISCONNECTED -> {
                logger.debug("ACTION_GATT_DISCONNECTED received")
                getProcessStatus().setConnected(false)
                setBusy(false)
                abortProcess()
            }
            JustinBleService.ACTION_GATT_WROTE_DESCRIPTOR -> {
                logger.debug("ACTION_GATT_WROTE_DESCRIPTOR received")
                // A finished descriptor write means the indication from ENABLE_INDICATION is on,
                // so the machine moves on to writing the tag data.
                session.sendEvent(AccessEvent.writeIddAndAt)
            }
            JustinBleService.ACTION_DATA_AVAILABLE -> {
                logger.debug("ACTION_DATA_AVAILABLE: $data when ${session.currentState()}")

                when (session.currentState()) {
                    AccessState.WRITE_IDD_AND_AT -> {
                        // The reply must be exactly 34 hex characters starting with "03"; the
                        // remaining 32 characters are stored as the nonce for the encrypted write.
                        if (data != null && data.length == 34) {
                            if (data.substring(0,2) == "03") {
                                session.setNonce(data.substring(2))
                                session.sendEvent(AccessEvent.writeIddAndAtAck)
                                return
                            }
                        }
                        session.sendEvent(AccessEvent.unexpectedResponse)
                    }

                    AccessState.WRITE_SIGNED_RANDOM -> {
                        val sessionNonce = session.getNonce()
                        // The nonce is copied to a local and cleared first, so the session no
                        // longer holds it after this reply, whatever the outcome.
                        session.setNonce(null)
                        // For example, a reply of "0501" gives item "01". Because its length is
                        // under 6, no TLVs are parsed and the packet is the single result byte.
                        if (!data.isNullOrEmpty() && data.length >= 4 && data.substring(0, 2) == "05") {
                            val item = data.substring(2, 4)
                            val result = if (HexUtils.isHexByte(item)) {
                                HexUtils.toByte(item)
                            } else {
                                null
                            }
                            if (result != null) {
                                val tlvs = mutableListOf<Tlv>()
                                var tlvsEncoded: ByteArray? = null
                                try {
                                    // Any hex after the first four characters is parsed as
                                    // BER-TLVs, and a parsing failure only leaves the packet as
                                    // the result byte.
                                    if (data.length >= 6) {
                                        val audits = data.substring(4)
                                        val bytes = HexUtils.toBytes(audits)
                                        for (tlv in BerTlvCodec().parseTlvs(bytes)) {
                                            // A tag 1 TLV with a 16-byte value is kept and paired
                                            // with a tag 2 TLV. That tag 2 TLV holds the first 26
                                            // nonce hex characters, which are 13 bytes. Each match
                                            // re-encodes the whole list collected so far.
                                            if (tlv.tag == 1L && sessionNonce != null && sessionNonce.length >= 26 && tlv.value.size == 0x10) {
                                                val nonceBytes = HexUtils.toBytes(sessionNonce.substring(0, 26))
                                                val timeStamp = Tlv(2, nonceBytes)
                                                tlvs.add(tlv)
                                                tlvs.add(timeStamp)
                                                tlvsEncoded = BerTlvCodec().encodeTlvs(tlvs)
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    logger.error("Error parsing audits: " + e.localizedMessage)
                                }

                                // The encoded TLVs, when present, follow the result byte in the
                                // audit packet.
                                val packetContent = if (tlvsEncoded == null) {
                                    byteArrayOf(result)
                                } else {
                                    ByteArrays.prepend(result, tlvsEncoded)
                                }
                                session.setAuditPacket(AuditTrailPacket(packetContent))
                                session.sendEvent(AccessEvent.writeRandomSignedAck)
                                return
                            }
                        }
                        session.sendEvent(AccessEvent.unexpectedResponse)
                    }
                    else -> {}
                }
            }
            JustinBleService.ACTION_DATA_WRITE_FINISHED -> {
                setBusy(false)
                logger.debug("ACTION_DATA_WRITE_FINISHED")
            }
        }
    }

    /**
     * Aborts the current process.
     */
    fun abortProcess() {
        // The IDLE check means repeated aborts, such as a GATT disconnect after a disconnect
        // event, report error 406 only once per run.
        if (session.currentState() != AccessState.IDLE) {
            session.setState(AccessState.IDLE)
            stopProcessing()
            processCallback.onError(
                JustinException(406)
                ,if (hasDigitalKey()) {getDigitalKey()} else {null}
            )
        }
    }

    override fun onReset() {
        super.onReset()
        // Forces IDLE directly, without sending an event, so no abort callback or error follows a
        // reset.
        session.setState(AccessState.IDLE)
    }

    override fun onDigitalKeySet(digitalKey: DigitalKey) {
        super.onDigitalKeySet(digitalKey)
        // Process starts:
        session.reset()
        // The state is forced to IDLE before start so that the enableIndication event matches the
        // first transition even if a previous run stopped elsewhere.
        session.setState(AccessState.IDLE)
        stateMachine?.start(true, session)
        session.sendEvent(AccessEvent.enableIndication)
    }

    /**
     * Registers the callbacks of the state machine.
     */
    fun setupCallbacks() {
        // Enables indications on the first GATT service. The resulting descriptor write is
        // reported back as ACTION_GATT_WROTE_DESCRIPTOR.
        stateMachine?.whenEnter<ProcessSession>(AccessState.ENABLE_INDICATION) { session ->
            logger.debug(String.format(
                "CALLBACK RANDOM NONCE READ: %s",
                session?.getNonce()
            ))
            val services = getBleService().getJustinServices()
            // Exactly one GATT service is required, because the characteristics are always taken
            // from services[0].
            if (services == null || services.size != 1) {
                logger.debug("GATT services not found, disconnecting...")
                session?.sendEvent(AccessEvent.disconnect)
                return@whenEnter
            }
            val indicateCharacteristic = services[0]
                .getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"))
            val success = getBleService().enableIndication(indicateCharacteristic, true)
            if (!success) {
                logger.debug("Impossible to enable indications, disconnecting...")
                session?.sendEvent(AccessEvent.disconnect)
                return@whenEnter
            }
            logger.debug("INDICATION SUCCESSFULLY ENABLED")
        }?.whenEnter<ProcessSession>(AccessState.WRITE_IDD_AND_AT) { session ->
            val services = getBleService().getJustinServices()
            val idLpr = TagId(TagIds.lpr())
            val tag = getDigitalKey()?.getTag(idLpr)
            if (services == null || services.size != 1 || tag == null) {
                session?.sendEvent(AccessEvent.disconnect)
                return@whenEnter
            }
            val writeCommand = services[0].getCharacteristic(
                UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17")
            )
            // "02".toByte() parses the decimal string, giving 2. The payload is that byte, then
            // the LPR tag data, then the office mode TLV bytes.
            writeCommand.setValue(ByteArrays.concat(ByteArrays.prepend("02".toByte(), tag.data), getOfficeModeTlv()))
            val writeResult = getBleService().writeCharacteristic(writeCommand)
            if (!writeResult) {
                session?.sendEvent(AccessEvent.disconnect)
            }
            logger.debug("WROTE IDD AND AT: " + session?.currentState()?.label())
        }?.whenEnter<ProcessSession>(AccessState.READ_RANDOM_NONCE) { session ->
            session.triggerEvent(AccessEvent.writeRandomSigned)
        }?.whenEnter<ProcessSession>(AccessState.WRITE_SIGNED_RANDOM) { session ->
            logger.debug("NOTIFICATION WROTE CALLBACK RECEIVED")
            val services = getBleService().getJustinServices()
            // The nonce stored from the WRITE_IDD_AND_AT reply is required here. If it is missing,
            // the run ends through the disconnect event.
            if (services == null || services.size != 1 || session?.getNonce() == null) {
                session?.sendEvent(AccessEvent.disconnect)
                return@whenEnter
            }
            val writeCommand = services[0].getCharacteristic(
                UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17")
            )
            val idMac = TagId(TagIds.mac())
            val tag = getDigitalKey()?.getTag(idMac)
            if (tag != null) {
                val mac = tag.data
                val sessionNonce = session.getNonce()
                // The nonce hex is encrypted with the MAC tag data as the key, using the default
                // IV in CBC mode. The result is written after a leading byte 4.
                val encryptedData = AesCipher.encrypt(HexUtils.toBytes(sessionNonce!!), mac, AesCipher.defaultIv(), AesCipher.Mode.CBC)
                writeCommand.setValue(ByteArrays.prepend("04".toByte(), encryptedData))
                val writeSuccess = getBleService().writeCharacteristic(writeCommand)
                if (!writeSuccess) {
                    session.sendEvent(AccessEvent.disconnect)
                }
                logger.debug("ENCRYPTED RANDOM WROTE")
            }
        }?.whenEnter<ProcessSession>(AccessState.PROCESS_OK) { current ->
            logger.debug("ENTER PROCESS_OK")
            // A missing packet, missing audit trail or missing result all map to UNKNOWN_RESULT.
            // Only ACCEPTED and REJECTED count as success, so a rejection still reaches onSuccess.
            val writeResultResponse = current.getAuditPacket()?.toAuditTrail()?.opResult()?.let { OperationResultMapper.toResult(it) }
                ?: OperationResultMapper.OperationResult.UNKNOWN_RESULT
            if (writeResultResponse == OperationResultMapper.OperationResult.ACCEPTED || writeResultResponse == OperationResultMapper.OperationResult.REJECTED) {
                processCallback.onSuccess(current.getAuditPacket()!!)
            } else {
                processCallback.onError(ResultErrors.toException(current.getAuditPacket()?.toAuditTrail()?.opResult()))
            }
            // After reporting, the run is cleared. The field session is set to IDLE and the key is
            // dropped, so a later disconnect does not trigger abortProcess's error.
            stopProcessing()
            getProcessStatus().setProcessing(false)
            session.setState(AccessState.IDLE)
            setDigitalKey(null)
        }?.whenEvent<ProcessSession>(AccessEvent.disconnect) {
            // abortProcess reports error 406 when the run was active, and clearing the key means a
            // new key must be set before another run.
            abortProcess()
            setDigitalKey(null)
        }?.whenEvent<ProcessSession>(AccessEvent.unexpectedResponse) {
            // A lock answer that is not the one expected ends the exchange as a disconnect does.
            abortProcess()
            setDigitalKey(null)
        }

    }

}
