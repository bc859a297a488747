package com.ixvavex.paymentui.device

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.ixvavex.payments.location.LocationProvider

/**
 * The device's own services for the SDK: its location (the platform's LocationManager through
 * AndroidLocationProvider), phone calls and e-mail.
 */
object ClipDevice : DeviceApi {

    override fun areGoogleServicesAvailable(context: Context): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    override fun getLocationProvider(context: Context): LocationProvider = AndroidLocationProvider(context)

    override fun makePhoneCall(phone: String, context: Context) {
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun sendEmail(email: String, context: Context) {
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun openEmailClient(context: Context) {
        context.startActivity(
            Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
