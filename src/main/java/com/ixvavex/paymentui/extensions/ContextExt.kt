/*
 * Context helpers for unit conversion and for permission and settings checks.
 */
package com.ixvavex.paymentui.extensions

import android.Manifest.permission.BLUETOOTH
import android.Manifest.permission.BLUETOOTH_ADMIN
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.TypedValue
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker

/**
 * Scales dp by the display density; for example, 16 dp at density 2.0 gives 32 px.
 */
fun Context.dpToPixel(dp: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.resources.displayMetrics)
}

/**
 * Below KitKat the && short-circuits and the result is false without reading the setting.
 * Otherwise it is true only in high-accuracy mode, and getInt without a default throws
 * SettingNotFoundException if the setting is absent.
 */
fun Context.locationIsHighAccuracyMode(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
        Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY

/**
 * Check if permission is granted
 *
 * @param permission Permission manifest name, use var in [android.Manifest.permission]
 * @return true if the permission is granted
 */
fun Context.permissionGranted(permission: String) = PermissionChecker.checkSelfPermission(
    this,
    permission
) == PermissionChecker.PERMISSION_GRANTED

/**
 * True only if both BLUETOOTH and BLUETOOTH_ADMIN are granted; all stops at the first one that is
 * missing.
 */
fun Context.hasBluetoothPermissions(): Boolean = listOf(
    BLUETOOTH,
    BLUETOOTH_ADMIN
).all { permission -> ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED }
