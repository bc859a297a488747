/*
 * Helpers for location settings from Google Play services. Two factories build a LocationRequest
 * that differs only in priority, and an extension on SettingsClient wraps one request in a
 * settings check and returns its Task. Two more helpers open a screen where the user can turn
 * location on: one from a resolvable ApiException, one from the system location settings. Both
 * report back through onActivityResult with PaymentUIConstants.REQUEST_CODE_LOCATION.
 */
package com.ixvavex.paymentui.managers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import com.ixvavex.paymentui.PaymentUIConstants

fun SettingsClient.isGpsAvailableTask(
    locationRequest: LocationRequest
): Task<LocationSettingsResponse> {
    val locationSettingsRequest = LocationSettingsRequest.Builder()
        .addLocationRequest(locationRequest)
        .build()
    return checkLocationSettings(locationSettingsRequest)
}

fun createLowPowerRequest(): LocationRequest =
    LocationRequest.create().apply {
        priority = LocationRequest.PRIORITY_LOW_POWER
    }

fun createHighAccuracyRequest(): LocationRequest =
    LocationRequest.create().apply {
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

fun ApiException.resolveLocationActivation(context: Context) {
    // The exception must be a ResolvableApiException, or this cast throws ClassCastException. If
    // the context is not an Activity, nothing is started.
    val resolution = (this as ResolvableApiException).resolution
    // 102 is the request code the caller receives in onActivityResult
    (context as? Activity)?.startIntentSenderForResult(
        resolution.intentSender,
        PaymentUIConstants.REQUEST_CODE_LOCATION,
        null,
        0,
        0,
        0
    )
}

/**
 * If this is not an Activity, the safe cast yields null and no screen opens.
 */
fun Context.resolveLegacyLocationActivity() {
    (this as? Activity)?.startActivityForResult(
        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
        PaymentUIConstants.REQUEST_CODE_LOCATION
    )
}
