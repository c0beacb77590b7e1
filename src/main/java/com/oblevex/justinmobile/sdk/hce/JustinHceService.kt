/*
 * Answers NFC reader commands while the phone emulates a card. Commands are refused when HCE is
 * disabled, when BLE is running, or when the device is locked and unlocking is required. The first
 * accepted command after start or deactivation goes to version detection, and its version then
 * builds the ISO 7816 stack. Later commands go to that stack until onDeactivated clears the flag
 * and marks HCE as not running. Failures are passed to the stack as error codes, and the reader
 * receives the 6F00 status word.
 */
package com.oblevex.justinmobile.sdk.hce

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import com.oblevex.justin.obscured.Backend
import com.oblevex.justin.obscured.ByteArrays
import com.oblevex.justin.obscured.HceLayer
import com.oblevex.justin.obscured.HceManager
import com.oblevex.justin.obscured.HceStackISO7816
import com.oblevex.justin.obscured.LogWriterFactory
import com.oblevex.justin.obscured.RunningBackends
import com.oblevex.justin.obscured.StackVersion
import com.oblevex.justin.obscured.StackVersionDetector
import com.oblevex.justinmobile.obscured.NoMessageException
import com.oblevex.justinmobile.obscured.TextMessageException
import com.oblevex.justinmobile.obscured.UnknownStackVersionException
import java.util.Locale

open class JustinHceService : HostApduService() {

    /**
     * Null until a known version has been detected; onDeactivated resets it but keeps it.
     */
    private var stack: HceLayer? = null
    private val logger = LogWriterFactory.getLogger(JustinHceService::class.java)
    // ISO 7816 status word 6F00
    private val errorResponse: ByteArray = byteArrayOf(0x6F.toByte(), 0x00.toByte())
    /**
     * Selects detection or stack processing; set only after a known version has built the stack.
     */
    private var stackCreated: Boolean = false
    private var versionDetector: StackVersionDetector

    init {
        logger.info("Initializing HostApduService")
        stackCreated = false
        versionDetector = StackVersionDetector()
        logger.info("Apdu Service initialized")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    override fun onDeactivated(reason: Int) {
        logger.info("Deactivated: $reason")
        logger.info("Initiating full-stack cleanup")
        // Both calls are skipped while no stack exists.
        stack?.cleanUp()
        stack?.reset()
        // The next tap starts with the reader's SELECT, which version detection answers.
        stackCreated = false
        RunningBackends.setRunning(Backend.HCE, false)
    }

    fun reportError(code: Int) {
        // With no stack yet, the code is dropped.
        stack?.notifyError(code)
    }

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        // HCE must be enabled and BLE idle, otherwise 401 is reported and the running flag stays
        // untouched.
        if (!RunningBackends.isEnabled(Backend.HCE) || RunningBackends.isRunning(Backend.BLE)) {
            logger.debug("HCE command received while Bluetooth Low Energy is running")
            reportError(401)
            return errorResponse
        }
        // Set before the lock check, so HCE counts as running even when a locked device refuses
        // the command.
        RunningBackends.setRunning(Backend.HCE, true)

        if (HceManager.unlockRequired) {
            val keyguardManager =
                getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            // A missing keyguard service counts as unlocked.
            if (keyguardManager?.isKeyguardLocked == true) {
                // This return lies outside the try, so no error code is reported.
                return HceStackISO7816.errorResponse()
            }
        }

        try {
            logger.debug(
                String.format(
                    Locale.US,
                    "Got %d bytes from the Reader: %s",
                    commandApdu.size, ByteArrays.toHex(commandApdu)
                )
            )
            val answer: ByteArray
            if (!stackCreated) {
                val version = versionDetector.detect(commandApdu)
                // For STACK_UNKNOWN this reply is discarded by the throw below, and errorResponse
                // is sent instead.
                answer = version.responseBytes()
                if (version == StackVersion.STACK_UNKNOWN) {
                    throw UnknownStackVersionException("")
                }
                stack = HceStackISO7816(version)
                stackCreated = true
            } else {
                // The assertion holds because stackCreated becomes true only after stack has been
                // assigned.
                answer = stack!!.process(commandApdu)
            }

            logger.debug(String.format(Locale.US, "Sending %d bytes to the Reader: %s",
                answer.size, ByteArrays.toHex(answer)))
            return answer
        } catch (e: TextMessageException) {
            logger.error("Unrecoverable stack error: ${e.localizedMessage!!}")
            reportError(413)
        } catch (e: UnknownStackVersionException) {
            logger.error("Unknown stack version identified")
            reportError(412)
        } catch (e: NoMessageException) {
            logger.error("Invalid key: ${e.localizedMessage!!}")
            reportError(402)
        } catch (e: Exception) {
            logger.error("Unknown HCE error")
            reportError(413)
        }
        // Every caught failure ends here with stackCreated unchanged, so after an unknown version
        // the next command is detected again.
        return errorResponse
    }
}
