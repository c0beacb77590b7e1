package com.oblevex.justin.obscured

import android.content.Context
import com.oblevex.justinmobile.sdk.ble.JustinBleService

/**
 * One exchange with a connected lock over [JustinBleService]. It starts when the key is set
 * ([setDigitalKey], [onDigitalKeySet]) and is driven by the service's events ([onBleAction]).
 */
internal abstract class BleProcess(
    private val context: Context,
    private val justinBleService: JustinBleService,
    private val justinProcessStatus: JustinProcessStatus
) {

    @Volatile
    private var digitalKey: DigitalKey? = null

    @Volatile
    private var busy = false

    /**
     * Handles one event of [JustinBleService] (its action name and hex data).
     */
    abstract fun onBleAction(action: String, data: String?)

    fun getBleService(): JustinBleService = justinBleService

    fun getProcessStatus(): JustinProcessStatus = justinProcessStatus

    fun getDigitalKey(): DigitalKey? = digitalKey

    fun hasDigitalKey(): Boolean = digitalKey != null

    /**
     * Sets the key to open with; a key starts the exchange, null ends its use of the key.
     */
    fun setDigitalKey(digitalKey: DigitalKey?) {
        this.digitalKey = digitalKey
        if (digitalKey != null) {
            onDigitalKeySet(digitalKey)
        }
    }

    open fun onDigitalKeySet(digitalKey: DigitalKey) {
        justinProcessStatus.setProcessing(true)
    }

    /**
     * Whether a write to the lock is still pending.
     */
    fun setBusy(busy: Boolean) {
        this.busy = busy
    }

    /**
     * Ends the exchange: nothing is pending any more and the lock is disconnected.
     */
    fun stopProcessing() {
        busy = false
        justinProcessStatus.setProcessing(false)
        justinBleService.disconnect()
    }

    /**
     * Forgets the exchange and its key.
     */
    open fun onReset() {
        digitalKey = null
        busy = false
        justinProcessStatus.setProcessing(false)
    }

    /**
     * The office-mode tag of the key ([KeyTags.addOfficeModeTag]) as a BER-TLV, sent to the lock
     * after the key's lpr value; empty for a plain opening.
     */
    fun getOfficeModeTlv(): ByteArray {
        val tag = digitalKey?.getTag(TagId(TagIds.getOfficeModeTag())) ?: return ByteArray(0)
        return BerTlvCodec().encodeTlvs(listOf(Tlv(ByteArrays.toLong(tag.id.bytes), tag.data)))
    }
}
