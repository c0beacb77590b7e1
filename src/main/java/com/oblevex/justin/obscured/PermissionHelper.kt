package com.oblevex.justin.obscured

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.oblevex.justin.R

/**
 * Runtime permissions of the screens: which ones a Bluetooth opening needs on this Android
 * version, asking for them, the app's settings page, and turning Bluetooth on.
 */
object PermissionHelper {

    /** The details screen reads a result with this code as the answer to the Bluetooth request. */
    const val REQUEST_ENABLE_BLUETOOTH = 0

    /**
     * Asks the user to turn Bluetooth on. From Android 12 that request needs BLUETOOTH_CONNECT,
     * which is asked for first when missing; the screen asks again once it is back.
     */
    fun requestBluetoothEnable(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !isGranted(activity, Manifest.permission.BLUETOOTH_CONNECT)
        ) {
            requestPermissions(activity, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), REQUEST_ENABLE_BLUETOOTH)
        } else {
            activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH)
        }
    }

    /**
     * True below Android 12, where finding locks over Bluetooth LE rests on the location
     * permission and on location being turned on.
     */
    fun isLocationEnabled(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S

    /**
     * What a Bluetooth LE scan needs granted: from Android 12 the nearby-devices permissions,
     * from Android 10 fine location, before that coarse location.
     */
    fun getLocationPermissions(): Array<String> = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        else -> arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** True when every one of [permissions] is granted. */
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean =
        permissions.all { isGranted(context, it) }

    /** True when the system advises explaining any of [permissions] before asking again. */
    fun shouldShowRequestPermissionRationale(activity: Activity, permissions: Array<String>): Boolean =
        permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

    /** The answer reaches the activity's onRequestPermissionsResult with [requestCode]. */
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    /** Opens this app's page of the system settings, where denied permissions can be granted. */
    fun openSettings(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }

    /** Tells the user that this phone cannot open doors over Bluetooth LE. */
    fun showError(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.installation_details_activity_dialog_alert_title)
            .setMessage(R.string.installation_details_activity_ble_not_supported)
            .setIcon(R.drawable.ic_dialog_alert_holo_light)
            .setPositiveButton(R.string.generic_ok, null)
            .show()
    }
}
