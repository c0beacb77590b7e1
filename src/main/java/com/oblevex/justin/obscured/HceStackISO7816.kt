/*
 * Implements an ISO 7816-4 framing layer in front of an HceStack processor. process takes one
 * command at a time and reassembles requests that arrive split over MULTI_REQ commands. It hands
 * the complete request to the processor and returns the reply either whole with a success status,
 * or in chunks marked with 0x61 that later commands fetch. A state machine (SELECTED, MULTI_RECV,
 * PROCESS, MULTI_SEND) tracks the exchange, while multiRequestBuffer, simpleRequestData,
 * remainingResponse and maxResponseLength carry data between calls. A TextMessageException or
 * LogicViolationError cleans up the processor, returns to SELECTED and answers with
 * unknownErrorResponse.
 */
package com.oblevex.justin.obscured

import au.com.ds.ef.err.LogicViolationError
import com.oblevex.justinmobile.obscured.TextMessageException

open class HceStackISO7816(stackVersion: StackVersion?) : HceLayer {
    companion object {
        fun errorResponse(): ByteArray {
            return byteArrayOf(0x66.toByte(), 0x00.toByte())
        }
    }

    /*
     * This indicates the maximum number of bytes the layer can send; resolved from the Le byte of the request
     */
    private var maxResponseLength = -1
    /**
     * Passed with !! to HceStack in init, so a null from the locator fails construction.
     */
    private val retriever = ServiceLocator.digitalKeyRetriever()
    private var processor: HceStack
    private val logger = LogWriterFactory.getLogger(HceStackISO7816::class.java)

    /**
     * Data of the MULTI_REQ fragments received so far: created on the first fragment in SELECTED,
     * grown on each further fragment, and merged then set to null when the closing SIMPLE_REQ
     * arrives or the state is reset.
     */
    private var multiRequestBuffer: ByteArray? = null
    /**
     * The complete request body that the PROCESS state passes to processData, either the data of a
     * single SIMPLE_REQ or the reassembled fragments.
     */
    private var simpleRequestData: ByteArray? = null
    /**
     * Passed with each request's Le to ResponseLength.resolve to set maxResponseLength.
     */
    private val maxPayloadSize = 196

    /*
     * Remaining data to send on a MULTI_RSP
     * By setting it, we also show at any time if we have remaining data to send
     */
    private var remainingResponse: ByteArray? = null

    /*
     * MULTI_REQ
     * CLA | INS (0xC2) | P1 (0x00) | P2 (0x00) | Lc (>0x00) | Data (Lc length)
     * SIMPLE_REQ
     * CLA | INS | P1 | P2 | Lc (>0x00) Data (Lc length) | Le (>0x00)
     */
    private val maxLeByte = 0xFF.toByte()
    /**
     * Threshold for the count byte in buildMultiResponse: more bytes left than this are reported
     * as 0xFF.
     */
    private val maxUnsignedByte = 0xFF

    /**
     * Assigned inside buildStateMachine, which init runs first, so the !! dereferences elsewhere
     * hold after construction.
     */
    private var stateMachine: IsoStateMachine? = null

    //MULTI_REQ
    private val multiCla = 0x10.toByte()
    /**
     * parseCommandType accepts only this INS under multiCla; any other INS with that class byte is
     * rejected.
     */
    private val multiIns = 0xC2.toByte()

    //SIMPLE_REQ
    private var simpleCla = 0x00.toByte()

    //GET_REST
    private val getRestIns = 0xC0.toByte()

    /**
     * buildStateMachine must run before resetState, which dereferences stateMachine; a null
     * stackVersion or retriever throws here and construction fails.
     */
    init {
        logger.debug("Initializing ISO-7816-4 layer")
        buildStateMachine()
        processor = HceStack(stackVersion!!, retriever!!)
        resetState()

        logger.debug("ISO-7816-4 layer initialized")
    }

    /**
     * Each call handles one command, rereading the state on every pass of the loop so that a
     * dispatch changes the next branch taken. A SIMPLE_REQ in SELECTED or MULTI_RECV dispatches
     * onSimpleReq without breaking, so the next pass finds PROCESS and answers in the same call;
     * every other branch either breaks with a result or throws. parseCommandType runs on every
     * pass, so even MULTI_SEND needs a well-formed command.
     */
    override fun process(input: ByteArray): ByteArray {
        var result: ByteArray = unknownErrorResponse()

        while (true) {
            val state = stateMachine!!.currentState() as ISO7816State
            try {
                val cmdType = parseCommandType(input)
                when (state) {
                    ISO7816State.SELECTED -> {
                        logger.debug("ISO-7816-4 layer (SELECTED), treating data: " + ByteArrays.toHex(input))
                        when (cmdType) {
                            CommandType.MULTI_REQ -> {
                                logger.debug("ISO-7816-4 layer (SELECTED), got MULTI_REQ")
                                //At this stage, we will have 5 bytes of header, then data
                                val maxRdLen = input[4].toInt().and(0xFF)

                                if (maxRdLen < 1) {
                                    throw TextMessageException("Invalid Lc size!")
                                }
                                // parseCommandType has checked that the packet is exactly 5 + Lc
                                // bytes, so copying Lc bytes from offset 5 stays in bounds; a new
                                // buffer replaces any earlier one.
                                multiRequestBuffer = ByteArray(maxRdLen)
                                System.arraycopy(input, 5, multiRequestBuffer, 0, multiRequestBuffer!!.size)

                                // The fragment is only acknowledged; nothing reaches the processor
                                // until a SIMPLE_REQ closes the sequence.
                                result = successResponse()
                                stateMachine!!.dispatch(IsoEvent.onMultiReq)
                                break
                            }
                            CommandType.SIMPLE_REQ -> {
                                logger.debug("ISO-7816-4 layer (SELECTED), got SIMPLE_REQ")
                                /*
                                 * At this point in time, we have more information about how long the Response should be
                                 * Parse Le, make sure it's > 0x00
                                 */
                                val maxRdLen = input[input.size - 1].toInt().and(0xFF)
                                if (maxRdLen < 1) {
                                    throw TextMessageException("Invalid Le size!")
                                }
                                // Le comes from the last byte, and the resolved value is the chunk
                                // size used in PROCESS and MULTI_SEND.
                                maxResponseLength = ResponseLength.resolve(maxRdLen, maxPayloadSize)
                                simpleRequestData = extractRequestData(input)
                                // No break: the dispatch moves to PROCESS and the loop runs again
                                // with this same input.
                                stateMachine!!.dispatch(IsoEvent.onSimpleReq)
                            }
                            CommandType.GET_RESP -> {
                                logger.debug("ISO-7816-4 layer (SELECTED), got GET_RESP")
                                // GET_REST is rejected here; it is answered only in MULTI_SEND,
                                // which does not look at the command type.
                                throw TextMessageException("Invalid command!")
                            }
                        }
                    }
                    ISO7816State.MULTI_RECV -> {
                        logger.debug("ISO-7816-4 layer (MULTI_RECV), treating data: " + ByteArrays.toHex(input))
                        when (cmdType) {
                            CommandType.MULTI_REQ -> {
                                logger.debug("ISO-7816-4 layer (MULTI_REQ), got MULTI_REQ")
                                //At this stage, we will have 5 bytes of header, then data
                                val maxRdLen = input[4].toInt().and(0xFF)
                                if (maxRdLen < 1) {
                                    throw TextMessageException("Invalid Lc size!")
                                }
                                // Appends this fragment by copying both parts into a new array,
                                // e.g. a 100-byte buffer and Lc 50 give 150 bytes; nothing is
                                // dispatched, so the state stays MULTI_RECV.
                                val multiBuff = ByteArray(multiRequestBuffer!!.size + maxRdLen)
                                System.arraycopy(multiRequestBuffer!!, 0, multiBuff, 0, multiRequestBuffer!!.size)
                                System.arraycopy(input, 5, multiBuff, multiRequestBuffer!!.size, maxRdLen)

                                result = successResponse()
                                multiRequestBuffer = multiBuff
                                break
                            }
                            CommandType.SIMPLE_REQ -> {
                                logger.debug("ISO-7816-4 layer (MULTI_WRITE), got MULTI_WRITE")
                                // A SIMPLE_REQ closes a fragmented request: its own Lc data are
                                // the last piece and its Le sets the response chunk size.
                                val maxRdLen = input[4].toInt().and(0xFF)
                                if (maxRdLen < 1) {
                                    throw TextMessageException("Invalid Lc size!")
                                }
                                val maxRspLen = input[input.size - 1].toInt().and(0xFF)
                                if (maxRspLen < 1) {
                                    throw TextMessageException("Invalid Le size!")
                                }
                                /*
                                 * At this point in time, we have more information about how long the Response should be
                                 * Parse Le, make sure it's > 0x00
                                 */
                                maxResponseLength = ResponseLength.resolve(maxRspLen, maxPayloadSize)

                                /*
                                * Reconstruct the request packet from the buffered fragments and this last one.
                                */
                                val originalMessage = ByteArray(multiRequestBuffer!!.size + maxRdLen)

                                try {
                                    System.arraycopy(multiRequestBuffer!!, 0, originalMessage, 0, multiRequestBuffer!!.size)
                                } catch (e: LogicViolationError) {
                                    logger.error("ISO-7816-4 layer, event logic violation: " + e.localizedMessage)
                                    processor.cleanUp()
                                    resetState()
                                    return unknownErrorResponse()
                                } catch (e: TextMessageException) {
                                    logger.error("ISO-7816-4 layer, runtime exception: " + e.localizedMessage)
                                    processor.cleanUp()
                                    resetState()
                                    return unknownErrorResponse()
                                }
                                // originalMessage is the buffered data followed by this command's
                                // data, e.g. fragments totalling 150 bytes plus Lc 20 give 170
                                // bytes for the processor; the buffer is then dropped.
                                System.arraycopy(input, 5, originalMessage, multiRequestBuffer!!.size, maxRdLen)

                                simpleRequestData = originalMessage
                                multiRequestBuffer = null

                                // Same fall-through as in SELECTED: without a break the next pass
                                // processes the request in this call.
                                stateMachine!!.dispatch(IsoEvent.onSimpleReq)
                            }
                            CommandType.GET_RESP -> {
                                logger.debug("ISO-7816-4 layer (MULTI_RECV), got GET_RESP")
                                throw TextMessageException("Invalid command!")
                            }
                        }
                    }
                    ISO7816State.PROCESS -> {
                        /*
                        * This is ready to process, calculate whatever
                        */
                        logger.debug("ISO-7816-4 layer (PROCESS), treating data: " + ByteArrays.toHex(input))

                        /*
                         * Process the request and split the response if it exceeds the maximum length
                         */
                        val resp = processor.processData(simpleRequestData!!)
                        // Example, if maxResponseLength were 200 and processData returned 500
                        // bytes: the first 200 go out with 0x61 0xFF, since 300 left exceeds 255,
                        // and the other 300 are kept for MULTI_SEND. A reply of 200 bytes or fewer
                        // goes out whole with the success status, and the state returns to
                        // SELECTED.
                        if (resp.size > maxResponseLength) {
                            val buff = ByteArray(maxResponseLength)
                            System.arraycopy(resp, 0, buff, 0, buff.size)
                            remainingResponse = ByteArray(resp.size - maxResponseLength)
                            System.arraycopy(resp, maxResponseLength, remainingResponse, 0, resp.size - maxResponseLength)
                            result = buildMultiResponse(buff, resp.size - maxResponseLength)
                            stateMachine!!.dispatch(IsoEvent.onMultiRsp)
                        } else {
                            result = appendSuccessStatus(resp)
                            stateMachine!!.dispatch(IsoEvent.onSimpleRsp)
                        }
                        logger.debug("ISO-7816-4 layer (PROCESS), responding data: " + ByteArrays.toHex(result))
                        break
                    }
                    ISO7816State.MULTI_SEND -> {
                        /*
                         * Send the next chunk of the remaining response
                         */
                        logger.debug("ISO-7816-4 layer (MULTI_SEND), treating data: " + ByteArrays.toHex(input))
                        // Continuing the example: 300 left gives 200 bytes with 0x61 0x64 (100
                        // left), then the last 100 bytes go out with the success status and
                        // onSimpleRsp returns to SELECTED. The command type is not consulted, so
                        // any command that parses fetches the next chunk.
                        if (remainingResponse!!.size > maxResponseLength) {
                            val buff = ByteArray(maxResponseLength)
                            System.arraycopy(remainingResponse!!, 0, buff, 0, maxResponseLength)

                            val stillLeftToSend = ByteArray(remainingResponse!!.size - maxResponseLength)
                            System.arraycopy(remainingResponse!!, maxResponseLength, stillLeftToSend, 0, remainingResponse!!.size - maxResponseLength)
                            result = buildMultiResponse(buff, remainingResponse!!.size - maxResponseLength)
                            remainingResponse = stillLeftToSend
                        } else {
                            result = appendSuccessStatus(remainingResponse)
                            stateMachine!!.dispatch(IsoEvent.onSimpleRsp)
                        }
                        logger.debug("ISO-7816-4 layer (MULTI_SEND), responding data: " + ByteArrays.toHex(result))
                        break
                    }
                }
            } catch (e: LogicViolationError) {
                // Only these two exception types become an error reply; the processor is cleaned
                // up and the buffers reset so the next command starts from SELECTED.
                logger.error("ISO-7816-4 layer, event logic violation: " + e.localizedMessage)
                processor.cleanUp()
                resetState()
                return unknownErrorResponse()
            } catch (e: TextMessageException) {
                logger.error("ISO-7816-4 layer, runtime exception: " + e.localizedMessage)
                processor.cleanUp()
                resetState()
                return unknownErrorResponse()
            }
        }

        return result
    }

    /**
     * Unlike resetState, this leaves multiRequestBuffer, remainingResponse and maxResponseLength
     * as they are; it resets the processor and forces SELECTED with setState rather than an event.
     */
    override fun cleanUp() {
        logger.info("ISO-7816-4 layer, performing full-stack cleanUp")
        processor.cleanUp()
        stateMachine!!.setState(ISO7816State.SELECTED)
    }

    /**
     * Forwards to the processor only; this layer's own maxResponseLength still comes from each
     * request's Le.
     */
    override fun setMaxResponseLength(maxResponseLength: Int) {
        processor.setMaxResponseLength(maxResponseLength)
    }

    /**
     * Delegates to the processor; this layer's state and buffers are untouched.
     */
    override fun reset() {
        processor.reset()
    }

    /**
     * Note: what we call SIMPLE_REQ is the following:
     * CLA | INS | P1 | P2 | Lc (>0x00) Data (Lc length) | Le == Expected max response length
     */
    fun parseCommandType(input: ByteArray): CommandType {
        // Checks the length first, then the class byte. Under simpleCla, INS getRestIns means
        // GET_REST with P1 and P2 zero and a nonzero fifth byte, whatever the length; any other
        // INS is a SIMPLE_REQ. Under multiCla only MULTI_REQ is accepted, and any other class byte
        // throws.
        if(input.size < 5){
            throw TextMessageException("Invalid ISO-7816-4 packet length")
        }
        if (input[0] == simpleCla) {
            if(input[1] == getRestIns) {
                if(input[2] != 0x00.toByte()){
                    throw TextMessageException("Invalid ISO-7816-4 GET_REST P1 byte")
                }
                if(input[3] != 0x00.toByte()){
                    throw TextMessageException("Invalid ISO-7816-4 GET_REST P2 byte")
                }
                if(input[4].toInt().and(0xFF) < 1){
                    throw TextMessageException("Invalid ISO-7816-4 GET_REST Le byte")
                }
                return CommandType.GET_RESP
            } else{
                val maxRdLen = input[4].toInt().and(0xFF)
                if(maxRdLen < 1){
                    throw TextMessageException("Invalid ISO-7816-4 SIMPLE_REQ Lc byte")
                }
                // A SIMPLE_REQ is the 5-byte header, Lc data bytes and one Le byte, e.g. Lc 3
                // needs 9 bytes.
                if(input.size != maxRdLen + 6){
                    throw TextMessageException("Unknown ISO-7816-4 command")
                }
                return CommandType.SIMPLE_REQ
            }
        }
        /*If its a multi request*/
        else if (input[0] == multiCla) {
            if (input[1] != multiIns) {
                throw TextMessageException("Invalid ISO-7816-4 MULTI_REQ INS byte")
            }
            if (input[2] != 0x00.toByte()) {
                throw TextMessageException("Invalid ISO-7816-4 MULTI_REQ P1 byte")
            }
            if (input[3] != 0x00.toByte()) {
                throw TextMessageException("Invalid ISO-7816-4 MULTI_REQ P2 byte")
            }

            // MULTI_REQ carries no Le, so the packet is exactly 5 + Lc bytes, e.g. Lc 0x10 means
            // 21 bytes.
            val maxRdLen = input[4].toInt().and(0xFF)
            if (maxRdLen < 1) {
                throw TextMessageException("Invalid ISO-7816-4 MULTI_REQ Lc byte")
            }

            //Packet length must match the header plus the data
            if (input.size != (maxRdLen + 5)) {
                throw TextMessageException("Invalid ISO-7816-4 MULTI_REQ packet length")
            }
            return CommandType.MULTI_REQ
        }
        throw TextMessageException("Invalid ISO-7816-4 packet")
    }

    fun unknownErrorResponse(): ByteArray{
        return byteArrayOf(0x6F.toByte(), 0x00.toByte())
    }

    /**
     * Appends the 0x61 status word with the number of bytes still left to send (capped at 0xFF)
     */
    fun buildMultiResponse(input: ByteArray, bytesLeftInData: Int): ByteArray {
        // maxLeByte.toInt() is -1, which toByte turns back into 0xFF; counts up to 255 are sent as
        // they are, e.g. 300 left gives 0xFF and 100 gives 0x64.
        val outLen = (if (bytesLeftInData > maxUnsignedByte) maxLeByte.toInt() else bytesLeftInData).toByte()
        val statusBytes = byteArrayOf(0x61.toByte(), outLen)
        val result = ByteArray(input.size + 2)
        System.arraycopy(input, 0, result, 0, input.size)
        System.arraycopy(statusBytes, 0, result, input.size, statusBytes.size)
        return result
    }

    fun successResponse(): ByteArray {
        return byteArrayOf(0x90.toByte(), 0x00.toByte())
    }

    /**
     * Relies on parseCommandType having checked size == Lc + 6, so the Lc bytes after the 5-byte
     * header are all present; the trailing Le byte is left out.
     */
    fun extractRequestData(input: ByteArray): ByteArray {
        if (input.size < 6) {
            throw TextMessageException("Trying to extract data but it's not long enough to have data!")
        }
        val len = input[4].toInt().and(0xFF)
        if (len < 1) {
            throw TextMessageException("Trying to extract data but size is invalid!")
        }
        val data = ByteArray(len)
        System.arraycopy(input, 5, data, 0, len)
        return data
    }

    /**
     * Returns to SELECTED and drops pending fragments and chunks; maxResponseLength of -1 marks it
     * unset until the next SIMPLE_REQ supplies Le. simpleRequestData is not cleared.
     */
    fun resetState() {
        stateMachine!!.setState(ISO7816State.SELECTED)
        multiRequestBuffer = null
        remainingResponse = null
        maxResponseLength = -1
    }

    /**
     * Takes a nullable array because MULTI_SEND passes remainingResponse; a null input throws at
     * the !!.
     */
    fun appendSuccessStatus(input: ByteArray?): ByteArray {
        val statusBytes = byteArrayOf(0x90.toByte(), 0x00.toByte())
        val result = ByteArray(input!!.size + 2)
        System.arraycopy(input, 0, result, 0, input.size)
        System.arraycopy(statusBytes, 0, result, input.size, statusBytes.size)
        return result
    }

    /**
     * SELECTED leads to MULTI_RECV on onMultiReq or to PROCESS on onSimpleReq, and MULTI_RECV goes
     * to PROCESS on onSimpleReq. PROCESS returns to SELECTED on onSimpleRsp or moves to MULTI_SEND
     * on onMultiRsp, and MULTI_SEND returns on onSimpleRsp. onDisconnected leads back to SELECTED
     * from the three other states, and also stores the machine in stateMachine before start runs.
     */
    fun buildStateMachine() {
        StateMachineBuilder.from(ISO7816State.SELECTED).transitions(

                StateMachineBuilder.on(IsoEvent.onMultiReq).to(ISO7816State.MULTI_RECV).withSubTransitions(
                        StateMachineBuilder.on(IsoEvent.onSimpleReq).to(ISO7816State.PROCESS).build(),
                        StateMachineBuilder.on(IsoEvent.onDisconnected).to(ISO7816State.SELECTED).build()
                ),
                StateMachineBuilder.on(IsoEvent.onSimpleReq).to(ISO7816State.PROCESS).withSubTransitions(
                        StateMachineBuilder.on(IsoEvent.onSimpleRsp).to(ISO7816State.SELECTED).build(),
                        StateMachineBuilder.on(IsoEvent.onMultiRsp).to(ISO7816State.MULTI_SEND).withSubTransitions(
                                StateMachineBuilder.on(IsoEvent.onSimpleRsp).to(ISO7816State.SELECTED).build(),
                                StateMachineBuilder.on(IsoEvent.onDisconnected).to(ISO7816State.SELECTED).build()
                        ),
                        StateMachineBuilder.on(IsoEvent.onDisconnected).to(ISO7816State.SELECTED).build()
                )

        ).listener(IsoStateListener()).start(IsoStateMachine().also { stateMachine = it })
    }

    enum class CommandType {
        GET_RESP, SIMPLE_REQ, MULTI_REQ
    }

    enum class IsoEvent : StateEvent {
        onDisconnected, onSelect, onMultiReq, onSimpleReq, onMultiRsp, onSimpleRsp
    }

    enum class ISO7816State : IsoState {
        SELECTED, MULTI_RECV, PROCESS, MULTI_SEND;

        override fun label(): String {
            return ""
        }
    }

    inner class IsoStateMachine : FlowContext()
}
