package com.ixvavex.common_ui.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import com.ixvavex.common_ui.R

@Suppress("DEPRECATION")
fun Context.isConnectedToNetwork(): Boolean =
    (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true

fun Context.isTablet(): Boolean = resources.getBoolean(R.bool.clip_sdk_is_tablet)

/**
 * Opens this app's system settings (permissions, location); an activity gets [requestCode] back.
 */
fun Context.openSettings(requestCode: Int) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
    if (this is Activity) startActivityForResult(intent, requestCode)
    else startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

fun Context.deviceCanMakePhoneCalls(): Boolean = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
