/*
 * Device services the payment UI needs: a check for Google services, an optional location
 * provider, and call or email actions, each given a Context.
 */
package com.ixvavex.paymentui.device

import android.content.Context
import com.ixvavex.payments.location.LocationProvider

interface DeviceApi {

    fun areGoogleServicesAvailable(context: Context) : Boolean
    /**
     * Nullable, so callers must handle having no provider.
     */
    fun getLocationProvider(context: Context) : LocationProvider?

    fun makePhoneCall(phone: String, context: Context)
    fun sendEmail(email: String, context: Context)
    fun openEmailClient(context: Context)
}
