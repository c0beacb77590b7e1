/*
 * Runs a byte-level command protocol over a key made of tags. The first byte of each request
 * selects OPEN (0), CLOSE (1), READ TAG (2) or WRITE TAG (3), and each reply begins with a
 * one-byte ResultStatus code. processCommand is the only public entry for requests: it parses the
 * command, checks it against a two-state EasyFlow machine (READY and CONNECTED), validates the
 * packet length, then calls the matching handler. The key and the keyRetrieved flag come from
 * ProtocolOutput, either at construction or on OPEN. Reads and writes are then gated by tag
 * permissions and the secureSession flag, and CLOSE results and audit writes are stored in the
 * key's audit tag.
 */
package com.oblevex.justin.obscured

import au.com.ds.ef.EasyFlow
import au.com.ds.ef.err.LogicViolationError
import com.oblevex.justinmobile.obscured.TextMessageException

open class JustinProtocolManager constructor(
    private val mStateCoordinator: StateCoordinator,
    private val outputInstance: ProtocolOutput,
) {

    /**
     * Null until ProtocolOutput supplies a key, either in initStateMachine or in processOpen, and
     * reset to null when either attempt fails. Every tag operation depends on it.
     */
    private var key: DigitalKey? = null
    /**
     * Decides whether writes to ordinary tags are allowed. It becomes true only after a successful
     * retrieveKey, or takes the flag returned by parseOpen. A failed OPEN leaves its previous
     * value in place.
     */
    private var keyRetrieved: Boolean = false

    private val logger: LogWriter =
        LogWriterFactory.getLogger(JustinProtocolManager::class.java)
    /**
     * Assigned in initStateMachine, which the init block calls. Any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var stateMachine: EasyFlow<ProtocolContext>
    private lateinit var stateContext: ProtocolContext

    /**
     * Checks run in a fixed order, and the first one that fails decides the status. A raw tag is
     * returned before any permission or session check, so READABLE and READ_WITHOUT_SECURITY have
     * no effect on it.
     */
    private fun readTag(
        tagId: TagId,
        secureSession: Boolean
    ): Pair<ResultStatus, ByteArray> {

        if (key == null) {
            throw TextMessageException("Key wasn't initialized")
        }
        logger.debug("JustIN Mobile Protocol layer (getTagData)")
        val tag = key!!.getTag(tagId)

        if (tag == null) {
            logger.debug("JustIN Mobile Protocol layer (getTagData): Tag doesn't exist in key")
            return Pair(ResultStatus.NOT_FOUND, byteArrayOf(0))
        }

        if (tag.isRaw) {
            logger.debug("JustIN Mobile Protocol layer (getTagData - ${tag.id.bytes.toHex()}): Sending ${tag.label}")
            return Pair(ResultStatus.SUCCESS, tag.data)
        }

        if (!tag.permissions.contains(Tag.Permission.READABLE)) {
            logger.debug("JustIN Mobile Protocol layer (getTagData - ${tag.id.bytes.toHex()}): Tag not readable")
            return Pair(ResultStatus.NOT_FOUND, byteArrayOf(0))
        }

        // Outside a secure session, a readable tag still needs READ_WITHOUT_SECURITY. The missing
        // flag gives GENERIC_ERROR rather than NOT_FOUND.
        if (!secureSession && !tag.permissions.contains(Tag.Permission.READ_WITHOUT_SECURITY)) {
            logger.debug("JustIN Mobile Protocol layer (getTagData - ${tag.id.bytes.toHex()}): READ_WITHOUT_SECURITY flag missing while not in a session")
            return Pair(ResultStatus.GENERIC_ERROR, byteArrayOf(0))
        }

        logger.debug("JustIN Mobile Protocol layer (getTagData - ${tag.id.bytes.toHex()}): Sending ${tag.label}")
        return Pair(ResultStatus.SUCCESS, tag.data)
    }


    /**
     * Only the first byte is examined here. Lengths are checked later by the validate methods.
     * processCommand calls this outside its try block, so these exceptions reach the caller
     * unchanged.
     */
    private fun parseCommand(input: ByteArray): CommandType {
        when {

            (input.isEmpty()) -> {
                throw TextMessageException("Invalid JustIN Mobile Protocol Command size")
            }

            (input[0].toInt() == 0) -> {
                logger.debug("JustIN Mobile Protocol layer, identified command OPEN for packet: ${input.toHex()}")
                return CommandType.Open
            }

            (input[0].toInt() == 1) -> {
                logger.debug("JustIN Mobile Protocol layer, identified command CLOSE for packet: ${input.toHex()}")
                return CommandType.Close
            }

            (input[0].toInt() == 2) -> {
                logger.debug("JustIN Mobile Protocol layer, identified command READ TAG for packet: ${input.toHex()}")
                return CommandType.ReadTag
            }

            (input[0].toInt() == 3) -> {
                logger.debug("JustIN Mobile Protocol layer, identified command WRITE TAG for packet: ${input.toHex()}")
                return CommandType.WriteTag
            }

            else -> {
                throw TextMessageException("Invalid JustIN Mobile Protocol Command Tag")
            }
        }
    }

    /**
     * Follows the same gate order as readTag, but a raw tag is always refused. The audit tag is
     * handled before the keyRetrieved gate, so it can be written even when the key was not
     * retrieved. Without keyRetrieved, the only other tag that can be written is the legacy audit
     * tag.
     */
    private fun writeTagData(
        tagId: TagId,
        data: ByteArray,
        secureSession: Boolean
    ): ResultStatus {
        nullKeyCheck()
        logger.debug("JustIN Mobile Protocol layer (writeTagData)")

        val tag = key!!.getTag(tagId)

        if (tag == null) {
            logger.debug("JustIN Mobile Protocol layer (writeTagData): Invalid tagNum code")
            return ResultStatus.NOT_FOUND
        }

        if (tag.isRaw) {
            logger.debug("JustIN Mobile Protocol layer (writeTagData - ${tag.id.bytes.toHex()}): Forbidden")
            return ResultStatus.GENERIC_ERROR
        }

        if (!tag.permissions.contains(Tag.Permission.WRITABLE)) {
            logger.debug("JustIN Mobile Protocol layer (writeTagData - ${tag.id.bytes.toHex()}): Tag not writable")
            return ResultStatus.NOT_FOUND
        }

        if (!secureSession && !tag.permissions.contains(Tag.Permission.WRITE_WITHOUT_SECURITY)) {
            logger.debug("JustIN Mobile Protocol layer (writeTagData - ${tag.id.bytes.toHex()}): WRITE_WITHOUT_SECURITY flag missing while not in a session")
            return ResultStatus.GENERIC_ERROR
        }

        if (tag.id == TagId(TagIds.audit())) {
            // updateAudit throws on an empty payload. processCommand does not catch that
            // exception, so a WRITE TAG with no payload to the audit tag fails with an exception
            // rather than returning a status byte.
            updateAudit(data)
            return ResultStatus.SUCCESS
        }

        if (!keyRetrieved && tagId != TagId(TagIds.legacyAudit())) {
            logger.debug("JustIN Mobile Protocol layer (writeTagData - ${tag.id.bytes.toHex()}): R/W operation not enabled")
            return ResultStatus.NOT_FOUND
        }
        logger.debug("JustIN Mobile Protocol layer (writeTagData - ${tag.id.bytes.toHex()}): Got ${data.toHex()}")
        tag.id.let {
            when {
                it == TagId(TagIds.legacyAudit()) -> {
                    // This throws unless the payload is exactly 29 bytes, and the exception leaves
                    // processCommand uncaught.
                    updateLegacyAudit(data)
                }
                it == TagId(TagIds.audit()) -> {
                    updateAudit(data)
                }
                else -> {
                    // Any other tag has its data replaced in full and is stored back through
                    // addTag.
                    tag.data = data
                    key!!.addTag(tag)
                }
            }
        }
        return ResultStatus.SUCCESS
    }

    /**
     * Applied only after validateClose has passed, so the input is exactly 2 bytes and its second
     * byte is always written into the audit tag. The reply is SUCCESS even if updateOpResult
     * logged a failure.
     */
    @Throws(TextMessageException::class)
    private fun handleResultCommand(
        input: ByteArray
    ): ResultStatus {

        if (key == null) {
            throw TextMessageException("No key is present")
        }

        if (input.size > 1) {
            updateOpResult(input[1])
        }

        return ResultStatus.SUCCESS
    }

    @Throws(TextMessageException::class)
    private fun writeTagCommand(
        input: ByteArray, secureSession: Boolean
    ): ResultStatus {

        if (key == null) {
            throw TextMessageException("No key is present or requested tag is not valid")
        }

        // Tag ids are one byte long. validateWriteTag guarantees that index 1 exists. A 2-byte
        // packet gives an empty data array.
        val tagId = TagId(byteArrayOf(input[1]))
        val data = input.copyOfRange(2, input.size)

        return writeTagData(tagId, data, secureSession)
    }

    /**
     * Builds the transitions READY to CONNECTED on OnOpen and CONNECTED to READY on OnClose, then
     * starts the machine in READY.
     */
    private fun initStateMachine() {

        stateMachine = StateMachineBuilder
            .from(JustINNFCState.READY)
            .transitions(
                StateMachineBuilder
                    .on(ProtocolEvent.OnOpen)
                    .to(JustINNFCState.CONNECTED)
                    .withSubTransitions(
                        StateMachineBuilder
                            .on(ProtocolEvent.OnClose)
                            .to(JustINNFCState.READY)
                            .build()
                    )
            )
            .listener(TransitionHandler())

        stateContext = ProtocolContext()

        stateMachine.start(stateContext)

        // When the coordinator is not a LocalStateCoordinator, the session starts already
        // CONNECTED and the key is fetched here. A later OPEN from the reader therefore receives
        // GENERIC_ERROR.
        if (mStateCoordinator !is LocalStateCoordinator) {

            stateMachine.trigger(ProtocolEvent.OnOpen, stateContext)

            try {
                key = outputInstance.retrieveKey()
                keyRetrieved = true
            } catch (e: Exception) {
                logger.debug("Failed retrieving Key: ${e.localizedMessage}")
                key = null
            }
        }
    }

    /**
     * Overwrites only the first byte of the audit data and keeps the rest. For example, data 05 AA
     * with opResult 01 becomes 01 AA, and empty data becomes just 01. Any failure is logged and
     * swallowed, including a missing audit tag hitting the !! operator.
     */
    @Throws(TextMessageException::class)
    private fun updateOpResult(opResult: Byte) {

        nullKeyCheck()

        try {
            val audit: Tag = key!!.getTag(TagId(TagIds.audit()))!!
            val data = audit.data
            if (data.isEmpty()) {
                audit.data = byteArrayOf(opResult)
            } else {
                data[0] = opResult
                audit.data = data
            }
            key!!.addTag(audit)
            logger.debug("JustIN Mobile Protocol layer, updateOpResult set as $opResult")
        } catch (e: Exception) {
            logger.error("JustIN Mobile Protocol layer,updateOpResult: ${e.localizedMessage}")
        }
    }

    @Throws(TextMessageException::class)
    private fun updateLegacyAudit(
        auditWithResult: ByteArray?
    ) {

        nullKeyCheck()

        // Exactly 29 bytes in length
        if (auditWithResult == null || auditWithResult.size != 29) {
            throw TextMessageException("Invalid legacy audit size")
        }
        try {
            val audit: Tag = key!!.getTag(TagId(TagIds.audit()))!!

            // Bytes 0 to 12 are the timestamp and bytes 13 to 28 are the token, for 13 + 16 = 29
            // bytes.
            val timestamp = ByteArray(13) { auditWithResult[it] }
            val token = ByteArray(16) { auditWithResult[13 + it] }

            val tlvList = arrayListOf(
                Tlv(2, timestamp),
                Tlv(1, token)
            )

            val byteArray = audit.data
            // Keeps the operation result already stored by a CLOSE, or 0x00 if there is none, so
            // rewriting the trail does not lose it.
            val opResult = if (byteArray.isNotEmpty()) byteArray[0] else 0x00

            //modify trail
            audit.data = AuditTrailPacket(
                    ByteArrays.prepend(opResult,
                        BerTlvCodec().encodeTlvs(tlvList)
                    )
                ).getHeaderBytes()

            key!!.addTag(audit)
        } catch (e: Exception) {
            logger.error("JustIN Mobile Protocol layer, updateAudit: " + e.localizedMessage)
        }
    }

    @Throws(TextMessageException::class)
    open fun getKn(): ByteArray {
        return if (key != null) {
            getKnBytes()
        } else {
            throw TextMessageException("No key selected, cannot provide kN")
        }
    }

    private fun readTagCommand(
        input: ByteArray, secureSession: Boolean
    ): Pair<ResultStatus, ByteArray> {

        if (key == null) {
            throw TextMessageException("No key is present or requested tag is not valid")
        }

        // validateReadTag has already ensured a 2-byte packet, so input[1] is the one-byte tag id.
        return readTag(
            TagId(byteArrayOf(input[1])),
            secureSession
        )
    }

    private fun closeResponse(commandResult: ResultStatus): ByteArray {
        return byteArrayOf(commandResult.code)
    }

    /**
     * The response depends on both the current state and the command. READY accepts only OPEN.
     * CONNECTED rejects OPEN with GENERIC_ERROR, and CLOSE returns the session to READY. Only a
     * LogicViolationError from the state machine is turned into a TextMessageException here.
     * Exceptions from the handlers propagate unchanged.
     */
    open fun processCommand(
        input: ByteArray,
        secureSession: Boolean
    ): ByteArray {
        logger.debug("JustIN Mobile Protocol layer, identifying command for packet: ${input.toHex()}")

        val commandType = parseCommand(input)
        try {
            val state = (stateContext.currentState() as JustINNFCState)
            return when (state) {
                JustINNFCState.READY -> when (commandType) {
                    CommandType.Open -> run {

                        logger.debug("JustIN Mobile Protocol layer, treating OPEN command: ${input.toHex()}")

                        when (val res = validateOpen(input)) {
                            ResultStatus.SUCCESS -> {
                                connectResponse(
                                    processOpen(input)
                                )
                            }
                            else -> {
                                // A failed validation replies with just the status byte.
                                // readResponse appends a payload only for SUCCESS.
                                readResponse(Pair(res, byteArrayOf()))
                            }
                        }.also {
                            logger.debug("JustIN Mobile Protocol layer, responding to OPEN command: ${it.toHex()}")
                            // Only an OPEN that found its key connects; a failed one leaves the
                            // session READY for another OPEN.
                            if (it[0] == ResultStatus.SUCCESS.code) {
                                stateMachine.trigger(
                                    ProtocolEvent.OnOpen,
                                    stateContext
                                )
                            }
                        }
                    }
                    else -> {
                        // A non-OPEN command in READY is rejected without any change of state or
                        // key.
                        connectResponse(
                            ResultStatus.GENERIC_ERROR
                        ).also {
                            logger.debug("JustIN Mobile Protocol layer, received something aside from OPEN when READY")
                        }
                    }
                }
                JustINNFCState.CONNECTED -> when (commandType) {
                    CommandType.Open -> connectResponse(
                        ResultStatus.GENERIC_ERROR
                    )
                    CommandType.Close -> run {
                        logger.debug("JustIN Mobile Protocol layer, treating CLOSE command: ${input.toHex()}")

                        val result = when (val res = validateClose(input)) {
                            ResultStatus.SUCCESS -> {
                                closeResponse(
                                    handleResultCommand(input)
                                )
                            }
                            else -> {
                                closeResponse(res)
                            }
                        }

                        logger.debug("JustIN Mobile Protocol layer, responding to CLOSE command: ${result.toHex()}")
                        // OnClose fires even when validateClose failed, so a malformed CLOSE still
                        // ends the session.
                        stateMachine.trigger(
                            ProtocolEvent.OnClose,
                            stateContext
                        )
                        return@run result
                    }
                    CommandType.ReadTag -> run {
                        logger.debug("JustIN Mobile Protocol layer, treating READ TAG command: ${input.toHex()}")

                        readResponse(
                            when (val res = validateReadTag(input)) {
                                ResultStatus.SUCCESS -> {
                                    readTagCommand(
                                        input, secureSession
                                    )
                                }
                                else -> {
                                    // This placeholder byte is dropped by readResponse because the
                                    // status is not SUCCESS.
                                    Pair(res, byteArrayOf(0))
                                }
                            }
                        ).also {
                            logger.debug("JustIN Mobile Protocol layer, responding to READ TAG command: ${it.toHex()}")
                        }
                    }
                    CommandType.WriteTag -> run {
                        logger.debug("JustIN Mobile Protocol layer, treating WRITE TAG command: ${input.toHex()}")
                        val result = when (val res = validateWriteTag(input)) {
                            ResultStatus.SUCCESS -> {
                                writeResponse(
                                    writeTagCommand(
                                        input = input,
                                        secureSession = secureSession
                                    )
                                )
                            }
                            else -> {
                                writeResponse(res)
                            }
                        }
                        logger.debug("JustIN Mobile Protocol layer, responding to WRITE TAG command: ${result.toHex()}")
                        return@run result
                    }
                }
            }
        } catch (w: LogicViolationError) {
            logger.error("Invalid event, logic violation: " + w.localizedMessage)
            throw TextMessageException(w.localizedMessage.toString())
        }
    }

    /**
     * Prefixes the status code to the payload only on success. For example, SUCCESS with data AB
     * CD gives 00 AB CD, while NOT_FOUND gives only 02, whatever the payload.
     */
    private fun readResponse(readResult: Pair<ResultStatus, ByteArray>): ByteArray {
        return byteArrayOf(
            readResult.first.code
        ).let { header ->
            if (readResult.first == ResultStatus.SUCCESS)
                ByteArray(header.size + readResult.second.size).also {
                    System.arraycopy(header, 0, it, 0, 1)
                    System.arraycopy(readResult.second, 0, it, 1, readResult.second.size)
                }
            else
                header
        }
    }

    private fun connectResponse(connectResult: ResultStatus): ByteArray {
        return byteArrayOf(connectResult.code)
    }

    private fun writeResponse(writeResult: ResultStatus): ByteArray {
        return byteArrayOf(writeResult.code)
    }

    /**
     * OPEN must be at least 9 bytes long. The whole packet, including the command byte, is passed
     * on to parseOpen.
     */
    private fun validateOpen(input: ByteArray): ResultStatus {
        return when {
            (input.size < 9) -> {
                logger.debug("Invalid OPEN size")
                ResultStatus.GENERIC_ERROR
            }
            (input[0].toInt() != 0) -> {
                logger.debug("Invalid OPEN Command value")
                ResultStatus.GENERIC_ERROR
            }
            else -> ResultStatus.SUCCESS
        }
    }

    private fun validateReadTag(input: ByteArray): ResultStatus {
        return when {
            (input.size != 2) -> {
                logger.debug("Invalid READ TAG size")
                ResultStatus.GENERIC_ERROR
            }
            (input[0].toInt() != 2) -> {
                logger.debug("Invalid READ TAG Command value")
                ResultStatus.GENERIC_ERROR
            }
            else -> ResultStatus.SUCCESS
        }
    }

    private fun validateWriteTag(input: ByteArray): ResultStatus {
        return when {
            (input.size < 2) -> {
                logger.debug("Invalid WRITE TAG size")
                ResultStatus.GENERIC_ERROR
            }
            (input[0].toInt() != 3) -> {
                logger.debug("Invalid WRITE TAG Command value")
                ResultStatus.GENERIC_ERROR
            }
            else -> ResultStatus.SUCCESS
        }
    }

    private fun validateClose(input: ByteArray): ResultStatus {
        return when {
            (input.size != 2) -> {
                logger.debug("Invalid CLOSE size")
                ResultStatus.GENERIC_ERROR
            }
            (input[0].toInt() != 1) -> {
                logger.debug("Invalid CLOSE Command value")
                ResultStatus.GENERIC_ERROR
            }
            else -> ResultStatus.SUCCESS
        }
    }

    /**
     * Takes the key and the keyRetrieved flag from parseOpen as a pair. Any exception clears the
     * key and is reported as NOT_FOUND, so processCommand does not move to CONNECTED.
     */
    @Throws(TextMessageException::class)
    private fun processOpen(input: ByteArray): ResultStatus {
        return try {
            val initResult = outputInstance.parseOpen(input)
            key = initResult.first
            keyRetrieved = initResult.second

            ResultStatus.SUCCESS
        } catch (e: Exception) {
            logger.debug("Failed processing OPEN Command: ${e.localizedMessage}")
            key = null

            ResultStatus.NOT_FOUND
        }
    }

    /**
     * Checks if we have a key and then executes the update function.
     * @param auditWithResult, result byte and audit TLV
     */
    @Throws(TextMessageException::class)
    private fun updateAudit(
        auditWithResult: ByteArray?
    ) {

        nullKeyCheck()

        if (auditWithResult == null || auditWithResult.isEmpty()) {
            throw TextMessageException("Invalid audit and opResult size")
        } else {
            // Unlike updateLegacyAudit, this replaces the whole audit data with the packet built
            // from the caller's bytes and keeps no earlier opResult. Failures are logged, not
            // thrown.
            try {
                val audit: Tag = key!!.getTag(TagId(TagIds.audit()))!!
                audit.data =
                    AuditTrailPacket(auditWithResult).getHeaderBytes()
                key!!.addTag(audit)
            } catch (e: Exception) {
                logger.error("JustIN Mobile Protocol layer, updateAudit: " + e.localizedMessage)
            }
        }
    }

    /**
     * Returns the kn tag's data array as stored in the tag.
     */
    private fun getKnBytes(): ByteArray {
        if (key?.getTag(TagId(TagIds.kn())) == null) {
            throw TextMessageException("Key wasn't initialized")
        }

        val kN = key!!.getTag(TagId(TagIds.kn()))!!
        return kN.data
    }

    /**
     * Used before any access that relies on the !! operator on key. It turns a missing key into a
     * TextMessageException.
     */
    private fun nullKeyCheck() {
        if (key == null) {
            throw TextMessageException("Key wasn't retrieved on initialization")
        }
    }

    private enum class CommandType {
        Open,
        Close,
        ReadTag,
        WriteTag
    }

    /**
     * Each code is sent as the first byte of a response.
     */
    enum class ResultStatus(val code: Byte) {
        SUCCESS(0x00),
        GENERIC_ERROR(0x01),
        NOT_FOUND(0x02),
    }

    /**
     * This block comes after the property declarations, so logger and the key fields are already
     * set when initStateMachine runs.
     */
    init {
        logger.debug("Initializing JustIN Mobile Protocol layer")
        initStateMachine()
        logger.debug("JustIN Mobile Protocol layer initialized")
    }

    /**
     * Both states report the same stateKey string.
     */
    private enum class JustINNFCState : IsoState {
        READY,
        CONNECTED;

        override val stateKey: String
            get() = "nfs_state"
    }

    private inner class ProtocolContext : FlowContext()

    private enum class ProtocolEvent : StateEvent {
        OnOpen,
        OnClose
    }

    companion object
}
