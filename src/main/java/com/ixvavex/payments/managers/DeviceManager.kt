/*
 * Builds Device descriptions from Android settings, system properties, telephony and the latest
 * cached network snapshot. A NetworkMonitor chosen by NetworkManager calls onChange, which stores
 * each snapshot in networkInfo for getDevice to read. registerLifecycleOwner registers the
 * observers and ties them to the owner's lifecycle, so they are registered again on each resume
 * and unregistered on each pause.
 */
package com.ixvavex.payments.managers

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import com.ixvavex.payments.models.NetworkInfo
import com.ixvavex.payments.network.NetworkMonitor
import com.ixvavex.payments.network.NetworkStateListener
import com.ixvavex.payments.network.getNetworkInfo
import com.ixvavex.payments.services.requests.Device

class DeviceManager(val context: Context): NetworkStateListener, LifecycleObserver {

    /**
     * Resolved on first use; it stays null when the service is not a ConnectivityManager, and that
     * null is passed on to the monitor and to the network lookup.
     */
    private val connectivityManager: ConnectivityManager? by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }
    /**
     * Created lazily with this object as the listener, so onChange receives its callbacks.
     */
    private val network: NetworkMonitor by lazy { NetworkManager.build(context, this, connectivityManager) }
    private var networkInfo: NetworkInfo = NetworkInfo()

    fun registerLifecycleOwner(lifecycleOwner: LifecycleOwner) {
        this.network.registerObservers()
        lifecycleOwner.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        this.network.registerObservers()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        this.network.unregisterObservers()
    }

    /**
     * Replaces the whole snapshot on each callback; until the first call, networkInfo holds a
     * default NetworkInfo.
     */
    override fun onChange(network: Network?) {
        this.networkInfo = connectivityManager.getNetworkInfo(this.context, network)
    }

    // The carrier is only reported when there is no wifi name
    fun getDevice(vendorId: String): Device {
        // The wifi name is read from NetworkInfo.wifiName, so the carrier is queried only when
        // that field is null.
        val hasWifiName = getWifiName() != null
        return Device(
            getDeviceID(), vendorId, getKernel(), if (!hasWifiName) getCarrier() else null,
            getWifiName(), getConnectionType(), getSignalStrength()
        )
    }

    private fun getConnectionType() = networkInfo.connectionType ?: "n/a"

    private fun getWifiName(): String? = networkInfo.wifiName

    private fun getSignalStrength(): String = networkInfo.signalStrength

    /**
     * Falls back to a fixed placeholder when the secure setting returns null.
     */
    private fun getDeviceID(): String =
        Settings.Secure.getString(this.context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "noDeviceID"

    private fun getKernel() =
        (System.getProperty("os.name") ?: "Linux") + " - " +
                (System.getProperty("os.version") ?: "N/A")

    private fun getCarrier(): String? {
        val telephonyManager =
            this.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // On API 28 and later the carrier-id name is used, and the safe cast yields null when that
        // value is not a String; older releases use the SIM operator name.
        return if (Build.VERSION.SDK_INT >= 28) {
            telephonyManager.simCarrierIdName as? String
        } else {
            telephonyManager.simOperatorName
        }
    }
}
