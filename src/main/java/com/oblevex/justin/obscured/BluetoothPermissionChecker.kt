package com.oblevex.justin.obscured

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * Handles permission checking and validation for BLE operations.
 * 
 * This class is responsible for:
 * - Checking if required BLE permissions are granted
 * - Validating location permissions below Android 12
 * - Handling Android 12+ specific permission requirements
 * - Providing appropriate exceptions when permissions are missing
 */
internal class BluetoothPermissionChecker(private val context: Context) {
    
    /**
     * Checks if all required BLE permissions are granted.
     * 
     * For Android 12+ (API 31+): Validates BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions
     * Below Android 12: Validates legacy BLUETOOTH and BLUETOOTH_ADMIN permissions
     * 
     * @return null if all permissions are granted, otherwise returns an appropriate JustinException
     */
    fun checkPermissions(): JustinException? {
        // On API 31 and above the first missing permission decides the result: BLUETOOTH_SCAN
        // gives 506 before BLUETOOTH_CONNECT gives 507.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ has new BLE permissions
            if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return JustinException(506)
            } else if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return JustinException(507)
            }
        } else {
            // Legacy permissions below Android 12
            val hasBluetoothPermission = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH)
            val hasBluetoothAdminPermission = context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN)
            
            // Missing either legacy permission gives the same code, 404.
            if (hasBluetoothPermission != PackageManager.PERMISSION_GRANTED || 
                hasBluetoothAdminPermission != PackageManager.PERMISSION_GRANTED) {
                return JustinException(404)
            }
        }
        return null
    }
    
    /**
     * Checks if location permission is required for BLE operations.
     * 
     * This is only required below Android 12 (API 31).
     * Android 12+ (API 31+) doesn't require location for BLE scanning.
     * 
     * @return true if location permission should be checked
     */
    fun needsLocationPermission(): Boolean {
        // False whenever Bluetooth is missing or off, so location is then never checked.
        return isBluetoothAvailable() && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
    }
    
    /**
     * Checks if location permission is granted (below Android 12).
     * 
     * @return null if location permission is granted or not needed, otherwise returns an appropriate JustinException
     */
    fun getLocationPermissionError(): JustinException? {
        if (!needsLocationPermission()) {
            return null
        }
        
        // API 29 to 30 need fine location (error 504). Older versions need coarse location (error
        // 501).
        val locationPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Manifest.permission.ACCESS_FINE_LOCATION
        } else {
            Manifest.permission.ACCESS_COARSE_LOCATION
        }
        
        return if (context.checkCallingOrSelfPermission(locationPermission) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                JustinException(504)
            } else {
                JustinException(501)
            }
        } else {
            null
        }
    }

    /**
     * Checks whether Bluetooth is available on this device.
     */
    fun isBluetoothAvailable(): Boolean {
        // Requires both the hardware and an enabled adapter.
        return BluetoothSupport.hasBluetooth(context) &&
            BluetoothSupport.isBluetoothEnabled()
    }

    /**
     * Performs a comprehensive check of Bluetooth availability and permissions.
     * 
     * This method checks:
     * 1. Bluetooth availability
     * 2. Location permission (below Android 12 only)
     * 3. Required BLE permissions
     * 
     * @return null if all requirements are met, otherwise returns an appropriate JustinException
     */
    fun checkRequirements(): JustinException? {
        // Below API 31, a location error is returned before BLE permission errors. When Bluetooth
        // is unavailable this returns null, so no requirement error is reported.
        if (isBluetoothAvailable()) {
            // Below Android 12: Check location permission
            val locationError = getLocationPermissionError()
            if (locationError != null) {
                return locationError
            }
            
            // Check all required BLE permissions
            return checkPermissions()
        }
        
        // If Bluetooth is not available, return null
        return null
    }
}
