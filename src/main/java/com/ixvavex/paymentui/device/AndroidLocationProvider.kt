/*
 * Supplies the device's position to the payment layer by publishing Result values into a LiveData
 * that callers observe. getCurrentLocation checks permissions, reuses an earlier success, or
 * registers this object for network and then GPS updates while trying the last known fix.
 * onLocationChanged later publishes any fix that arrives. Both paths call removeUpdates once they
 * publish a fix, so the listener stays registered only until the first location.
 */
package com.ixvavex.paymentui.device

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import com.ixvavex.payments.location.LocationProvider
import com.ixvavex.payments.models.Location
import com.ixvavex.payments.models.Result
import com.ixvavex.paymentui.extensions.permissionGranted
import com.ixvavex.terminal.TerminalError

class AndroidLocationProvider(
    val context: Context
) : LocationListener, LocationProvider {
    /**
     * Resolved on first access, so building the provider does not touch the system service.
     */
    private val locationManager: LocationManager by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }
    // At least after one minute
    private val minTimeBetweenRequestsMs: Long = 60000

    // No minimum distance between updates
    private var distanceBetweenRequest: Float = 0f

    /**
     * Holds the latest outcome and also acts as a cache: a Success here makes later
     * getCurrentLocation calls return it again. Assigning value uses LiveData.setValue, which must
     * run on the main thread.
     */
    override var locationStatus: MutableLiveData<Result<Location, TerminalError.Location>> =
        MutableLiveData()

    private fun isGpsProviderEnabled(): Boolean = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    private fun isNetworkProviderEnabled(): Boolean = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    /**
     * True if either provider is on; with both off, getCurrentLocation publishes Location.Other.
     */
    private fun isEnabled(): Boolean = isGpsProviderEnabled() || isNetworkProviderEnabled()

    @SuppressLint("MissingPermission")
    override fun getCurrentLocation() {
        // Both fine and coarse permission are required. Missing either publishes NotAuthorized and
        // returns before any LocationManager call, which is what the MissingPermission suppression
        // relies on.
        if (!context.permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION) || !context.permissionGranted(
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        ) {
            locationStatus.value = Result.Failed(TerminalError.Location.NotAuthorized)
            return
        }

        // Read before any write below, so an earlier Success is reused instead of requesting a new
        // fix.
        val locationSuccess = locationStatus.value

        if (!isEnabled()) {
            locationStatus.value = Result.Failed(TerminalError.Location.Other)
        } else if (locationSuccess != null && locationSuccess is Result.Success) {
            // Drops any listener still registered by an earlier call whose updates never arrived.
            locationManager.removeUpdates(this)
            locationStatus.value = locationSuccess
        } else {
            var newLocation: Location? = null

            // The network provider is tried first; GPS is asked only when network gave no cached
            // fix.
            if (isNetworkProviderEnabled()) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    minTimeBetweenRequestsMs,
                    distanceBetweenRequest,
                    this
                )
                // May be null when no fix is cached; only latitude and longitude are carried into
                // the SDK Location.
                newLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    ?.let { Location(it.latitude, it.longitude) }
            }

            if (isGpsProviderEnabled() && newLocation == null) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    minTimeBetweenRequestsMs,
                    distanceBetweenRequest,
                    this
                )
                newLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?.let { Location(it.latitude, it.longitude) }
            }

            if (newLocation != null) {
                locationManager.removeUpdates(this)
                locationStatus.value = Result.Success(newLocation)
            } else {
                // The listener is left registered here, so a later onLocationChanged can replace
                // this failure with a Success.
                locationStatus.value = Result.Failed(TerminalError.Location.NoLocation)
            }
        }
    }

    /**
     * A null location is only printed; a non-null one unregisters the listener and publishes
     * Success, which then serves as the cached value.
     */
    override fun onLocationChanged(location: android.location.Location?) {
        location?.let {
            locationManager.removeUpdates(this)
            locationStatus.value = Result.Success(Location(it.latitude, it.longitude))
        }
        println(location)
    }

    /**
     * Status and provider callbacks only log and change no state.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        println("onStatusChanged $provider, $status, $extras")
    }

    override fun onProviderEnabled(provider: String) {
        println("onProviderEnabled $provider")
    }

    override fun onProviderDisabled(provider: String) {
        println("onProviderDisabled $provider")
    }
}
