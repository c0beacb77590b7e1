/*
 * Base screen that layers optional layout and toolbar setup, a Bluetooth-enabled check, session
 * verification and a logout path on top of the fields injected by InjectActivity. The constructor
 * flags choose which parts run. The Bluetooth dialog exists only when bleRequired is set, so
 * checkBluetoothEnabled can show or hide it only then. onResume re-runs that check each time the
 * screen returns to the foreground.
 */
package com.oblevex.justin.ui

import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.oblevex.justin.R
import com.oblevex.justin.obscured.Analytics
import com.oblevex.justin.obscured.ForegroundTracker
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.oblevex.justin.obscured.PermissionHelper
import com.oblevex.justin.obscured.SessionHandler
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class BaseActivity(
    private val bleRequired: Boolean = false,
    private val verifyingRequired: Boolean = true,
    private val ignoreUI: Boolean = false
) : InjectActivity() {

    // Layout set as content view unless the UI is ignored
    abstract val layoutId: Int
    val logger: Logger = LoggerFactory.getLogger(this::class.java)
    private var bleDialog: AlertDialog? = null
    private var toolbar: Toolbar? = null

    /**
     * Returns false when the device has no adapter or it is off, showing the dialog if it was
     * built. Otherwise it hides a visible dialog and returns true.
     */
    fun checkBluetoothEnabled(): Boolean {
        val manager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = manager.adapter
        if (adapter == null || !adapter.isEnabled) {
            if (bleDialog != null) {
                bleDialog!!.show()
            }
            return false
        }
        if (bleDialog != null) {
            if (bleDialog!!.isShowing) {
                bleDialog!!.hide()
            }
        }
        return true
    }

    fun logOut() {
        // The identifier is read before clear wipes the preferences, so the event still carries
        // it.
        Analytics.track(
            Analytics.AnalyticsCategory.REGISTRATION,
            Analytics.Action.AUTH_ERROR_REGISTER_AGAIN,
            prefUtils.getUniqueIdentifier(this)
        )

        prefUtils.clear(this)

        // Resetear First Run
        prefUtils.setFirstRun(this, false)

        // Limpiar datos del almacenamiento
        storageManager.clearDatabase()

        SessionHandler.restartRegistration(this, prefUtils)
        finish()
    }

    /**
     * {@inheritDoc}
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        // This must run first, because InjectActivity.onCreate assigns the prefUtils used later by
        // verifySession.
        super.onCreate(savedInstanceState)

        if (!ignoreUI) {
            setContentView(layoutId)
            // A layout without a toolbar view leaves toolbar null and skips action-bar setup.
            toolbar = findViewById(R.id.toolbar)
            if (toolbar != null) {
                setSupportActionBar(toolbar)

                supportActionBar?.setDisplayHomeAsUpEnabled(true)
            }

            // Analytics is initialised only when a UI is shown.
            Analytics.init(applicationContext)
        }
        if (bleRequired) {
            bleDialog = AlertDialog.Builder(this)
                .setTitle(R.string.base_activity_dialog_ble_not_enabled_title)
                .setMessage(R.string.base_activity_dialog_ble_not_enabled)
                .setIcon(R.drawable.ic_action_dialog_warning)
                .setCancelable(false)
                .setPositiveButton(R.string.base_activity_button_ble) { _, _ ->
                    PermissionHelper.requestBluetoothEnable(
                        this@BaseActivity
                    )
                }.create()
        }
        // This runs whether or not a UI was set up, passing verifyingRequired through.
        SessionHandler.verifySession(this, prefUtils, verifyingRequired)
    }

    public override fun onResume() {
        super.onResume()
        ForegroundTracker.onActivityResumed(this)
        if (bleRequired) {
            checkBluetoothEnabled()
        }
    }

    fun unregisterLocalReceiver(receiver: BroadcastReceiver) {
        // Any exception is swallowed, so callers can unregister without tracking registration
        // state.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        } catch (e: Exception) {
            // Ignoring
        }
    }
}
