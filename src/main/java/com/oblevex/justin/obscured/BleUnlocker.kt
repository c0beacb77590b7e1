package com.oblevex.justin.obscured

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * Responsible for the BLE lifecycle:
 * - bind/unbind service
 * - permission checks
 * - scan
 * - connect (strategy)
 * - timeout and retries
 */

internal class BleUnlocker(private val context: Context) {
    /**
     * Retries after a failed connection that returns a key; with 3 there are at most three connect
     * calls (the first plus two retries).
     */
    private val maxRetries = 3
    /**
     * Passed to each strategy.connect call; how it is used is up to the strategy.
     */
    private val connectAttempts = 3
    /**
     * Bounds the scan.
     */
    private val timeoutMillis = 10000
    /**
     * Bounds the whole unlock posted on the handler: the scan and then connecting to the lock
     * found, with its retries.
     */
    private val overallTimeoutMillis = 20000

    private var bleService: JustinBleService? = null
    private val logger: LogWriter = LogWriterFactory.getLogger(BleUnlocker::class.java)

    private val permissionChecker = BluetoothPermissionChecker(context)
    private var callbacks: UnlockCallbacks? = null
    private var keyCallback: KeyCallback? = null
    private var scanner: BleScanner? = null
    private var connection: BleStrategy? = null
    private var handler: Handler? = null
    /**
     * Reset to maxRetries on each start and decremented only by failures that carry a key.
     */
    private var retriesLeft = 0
    /**
     * Stops a second bind while one is pending; both connection callbacks clear it.
     */
    private var initializing = false
    private var defaultParams = UnlockingParams.Builder()
        .setOpeningMode(OpeningMode.STANDARD_MODE)
        .withProtocol(ProtocolVersion.V1)
        .build()

        // Service connection
        private val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
                // Throws ClassCastException if the service returns any other binder type.
                val binder = service as JustinBleService.ServiceConnectionHandler
                bleService = binder.service
                // A failed initialize leaves no service, so connecting reports 500 instead of
                // going ahead with it.
                if (bleService != null && !bleService!!.initialize()) {
                    logger.error("Unable to initialize Bluetooth")
                    bleService = null
                }
                initializing = false
            }

            override fun onServiceDisconnected(componentName: ComponentName) {
                bleService = null
                initializing = false
            }
        }

    init {
        bindService()
        val error = permissionChecker.checkPermissions()
        if (error != null) {
            throw error
        }
    }

        // Error callback
        private fun onError(e: JustinException) {
            logger.error(e.localizedMessage!!)

            // Run on Main Thread as callbacks will run here
            handler?.post { deliverError(e) }
        }

        // Logic executed when the error callback is executed
        private fun deliverError(e: JustinException) {
            try {
                callbacks?.onError(e)
            } finally {
                // 401 means an unlock is already running, so that unlock's service, flag and
                // scanner are left as they are. The finally block tears down even if the callback
                // throws.
                if (e.errorCode != 401) {
                    finishExecution()
                    connection?.release()
                }
            }
        }

        // Timeout: the unlock did not end in time, so report an error
        private fun onTimeoutFired() {
            logger.debug("Fired timeout of $overallTimeoutMillis")
            // Uses the same code, 410, as a scan that ends with no device.
            onError(
                JustinException(
                    410,
                )
            )
        }

        // Trigger related onPreDeviceFound
        // Pre device found means we found a device, but we have not connected with it yet
        // This is called as the BLE Scan has finished successfully
        private fun onPreDeviceFound() {
            // Ignore if not running
            if (!isRunning()) {
                // Scan events that arrive after the unlock has finished are dropped here.
                return
            }
            val elapsedTime = ElapsedClock.getElapsedSeconds()
            logger.info("\u04ff Pre device Found: $elapsedTime sec")

            // Run on MainThread as callback will run here
            handler?.post { onDeviceFound() }
        }

        // Execution of onPreDeviceFound when it runs on MainThread
        private fun onDeviceFound() {
            // Execute deviceFound only if have a callback
            val elapsedTime = ElapsedClock.getElapsedSeconds()
            logger.info("\u04ff Device Found: $elapsedTime sec")
            (callbacks as? DeviceFoundCallback)?.onDeviceFound()
        }

        // Trigger the order to end execution when it is completed successfully
        private fun onResult(opResultReportData: AuditTrailPacket) {
            // Ignore if not running
            if (!isRunning()) {
                return
            }
            // Teardown runs before the post, because clearing pending callbacks would otherwise
            // also remove this result. It also cancels the timeout.
            finishExecution()

            // Run on MainThread as callback will run here
            handler?.post { deliverResult(opResultReportData) }
        }

        // Execution of onResult when it runs on MainThread
        private fun deliverResult(opResultReportData: AuditTrailPacket) {
            (callbacks as? ResultCallback)?.onSuccess(opResultReportData.toAuditTrail())
            // Later errors then reach no callbacks, because onError uses a null-safe call.
            callbacks = null
            connection?.release()
        }

        private fun setRunning(state: Boolean) {
            // The running state is a process-wide flag, shared by every BleUnlocker instance.
            RunningBackends.setRunning(Backend.BLE, state)
        }

        // Execute a set of tasks before end scanning/prescanning/connecting to a device
        private fun finishExecution() {
            logger.debug("finishExecutionTasks")
            val elapsedTime = ElapsedClock.getElapsedSeconds()
            logger.info("\u04ff Elapsed time: $elapsedTime sec")
            // Order: disconnect, unbind, clear the flag, drop queued posts (including the
            // timeout), then stop the scan.
            bleService?.disconnect()
            try {
                // unbindService throws if the connection is not bound, for example on a second
                // teardown, so its errors are ignored.
                context.unbindService(serviceConnection)
            } catch (ignored: Throwable) {
            }
            setRunning(false)
            clearPendingCallbacks()
            scanner?.stop()
        }

        // Whether a BLE unlock is currently running
        private fun isRunning(): Boolean {
            return RunningBackends.isRunning(Backend.BLE)
        }

        // Start the scan to find the access point using params
        private fun startScan(unlockingParams: UnlockingParams) {
            logger.debug("====== STARTING Bluetooth Low Energy SCANNING ======")
            // Kept in a field so that finishExecution can stop it.
            scanner = BleScanner(context).also {
                it.scan(
                    unlockingParams.protocolVersion,
                    timeoutMillis,
                    object : BleScanner.ScanCallback {

                        override fun onError(justinException: JustinException) {
                            this@BleUnlocker.onError(justinException)
                        }

                        // A null device means the scan timed out without a match.
                        override fun onDeviceFound(device: JustinBluetoothDevice?) {
                            if (device != null) {
                                logger.debug(
                                    String.format(
                                        "Success called with device: %s - Address: %s - Path Loss: %s",
                                        device.name,
                                        device.address,
                                        device.pathLoss
                                    )
                                )
                                onPreDeviceFound()
                                executeConnectDevice(
                                    context,
                                    device,
                                    digitalKey = null,
                                    unlockingParams
                                )
                            } else {
                                logger.debug("Timeout reached with no devices found")
                                onError(
                                    JustinException(
                                        410,
                                    )
                                )
                            }
                        }
                    }
                )
            }
        }


        private fun executeConnectDevice(
            context: Context,
            device: JustinBluetoothDevice,
            digitalKey: DigitalKey?,
            params: UnlockingParams
        ) {
            // Async flows: they will try to call this function,
            // filter them if Running: false
            if (!isRunning()) {
                // Retries and late scan results can arrive after teardown, so this checks the
                // running flag.
                logger.debug("Executed executeConnectDevice when Running = false")
                return
            }

            logger.debug("\u04ff Connecting to ${device.address}...")
            logger.info("\u04ff Scanning finished, connecting...")

            // Service not bound yet
            val service = bleService
            // Binding is asynchronous, so a scan that finishes before onServiceConnected fails
            // here with 500.
            if (service == null) {
                onError(JustinException(500))
                return
            }
            val strategy = BleStrategyRegistry.getStrategy(context, service, device)
            strategy.connect(
                digitalKey,
                connectAttempts,
                object : ConnectionCallback {
                    override fun onSuccess(opResultReportData: AuditTrailPacket) {
                        // The number of retries already used, for example 3 - 2 = 1.
                        logger.debug("Success startUnlocking with numberOfRetries: ${maxRetries - retriesLeft}")
                        onResult(opResultReportData)
                    }

                    override fun retrieveKey(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey? {
                        // On a retry, the key from the failure is reused. The key callback is not
                        // asked again, and no validity check or office-mode tag is applied.
                        if (digitalKey != null) {
                            logger.debug("Retrying with the digital key of the failed attempt")
                            return digitalKey
                        }

                        // An exception from the key callback counts as no key and ends with 402.
                        val provided = try {
                            keyCallback?.retrieveKey(digitalKeyRetrieveParams)
                        } catch (ignored: Throwable) {
                            null
                        }

                        if (provided != null && provided.hasValidKeys()) {
                            // Add office mode tag
                            KeyTags.addOfficeModeTag(provided, params.openingMode)
                            return provided
                        }
                        logger.error("Provided key is not valid")
                        onError(JustinException(402))
                        return null
                    }

                    override fun onFailure(ex: JustinException, errorDigitalKey: DigitalKey?) {
                        logger.debug("Error startUnlocking onFailure numberOfRetries: ${maxRetries - retriesLeft}")
                        // A failure without a key is final and is never retried.
                        if (errorDigitalKey == null) {
                            onError(ex)
                            return
                        }
                        // With 3 retries: the first failure leaves 2 and retries, the second
                        // leaves 1 and retries, and the third leaves 0 and reports the error.
                        retriesLeft -= 1

                        // Drop the scanner reference before retrying
                        scanner = null
                        if (retriesLeft > 0) {
                            logger.warn("Retrying connection with previous device...")
                            executeConnectDevice(context, device, errorDigitalKey, params)
                        } else {
                            onError(ex)
                        }
                    }
                }
            )
            // Saved after connect returns, so that deliverError can release it later on the main
            // thread.
            connection = strategy
        }

    // Bind the BLE service unless it is already bound or being bound
    private fun bindService() {
        // Locks on this instance, the same lock used by the start block in startUnlocking.
        synchronized(this) {
            if (bleService == null && !initializing) {
                initializing = true
                val bindServiceIntent = Intent(context, JustinBleService::class.java)
                context.bindService(bindServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
            }
        }
    }

    /**
     * Starts unlocking using the given key provider, callbacks and parameters.
     * @param keyCallback the object which will be responsible of feeding the keys
     * @param callbacks execution events will be notified through this object
     * @param unlockingParams parameters related to the unlock procedure
     */
    fun startUnlocking(
        keyCallback: KeyCallback,
        callbacks: UnlockCallbacks,
        unlockingParams: UnlockingParams
    ) {
        bindService()

        logger.debug("\u04ff Starting access point unlocking...")
        // The elapsed clock restarts on every call, including calls that are rejected.
        ElapsedClock.start()

        // Reject if an unlock is already running. The rejection goes to this call's callbacks on
        // the main thread; the running unlock keeps its own.
        if (isRunning()) {
            val e = JustinException(401)
            logger.error(e.localizedMessage!!)
            Handler(context.mainLooper).post { callbacks.onError(e) }
            return
        }

        // Bind BLE Service on request
        val serviceIntent = Intent(context, JustinBleService::class.java)
        // Binds every time, unlike bindService(). After an unbind, bleService stays non-null
        // because onServiceDisconnected is not called for unbinds, so bindService() would skip the
        // bind.
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        this.callbacks = callbacks
        this.keyCallback = keyCallback
        // All user callbacks and the timeout run on the main thread.
        handler = Handler(context.mainLooper)
        synchronized(this) {
            setRunning(true)

            val unlockRequirements = permissionChecker.checkRequirements()
            unlockRequirements?.let { e ->
                // Returning exception specified by `checkRequirements()`
                this.onError(e)
                // A non-local return from the inline let, which leaves startUnlocking. onError has
                // already begun the teardown that clears the running flag.
                return
            }
            // Posted before the scan starts; finishExecution removes it when any outcome arrives
            // first.
            handler!!.postDelayed(
                { this.onTimeoutFired() },
                overallTimeoutMillis.toLong()
            )
            retriesLeft = maxRetries
            try {
                startScan(unlockingParams)
            } catch (ex: JustinException) {
                this.onError(ex)
            } catch (ex: Exception) {
                // Any exception that is not a JustinException is reported as 400.
                this.onError(JustinException(400))
            }
        }
    }

    private fun clearPendingCallbacks() {
        // A null token removes every pending callback and message on this handler.
        handler?.removeCallbacksAndMessages(null)
    }

}
