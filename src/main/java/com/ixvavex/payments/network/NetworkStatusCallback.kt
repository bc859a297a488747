package com.ixvavex.payments.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkRequest
import android.os.Build

/**
 * Monitors connectivity through ConnectivityManager callbacks and forwards network changes to the
 * listener.
 */
internal class NetworkStatusCallback(
    private val connectivityManager: ConnectivityManager?,
    private val listener: NetworkStateListener
) : ConnectivityManager.NetworkCallback(), NetworkMonitor {
    private var monitorRegistered = false

    override fun isMonitorRegistered(): Boolean {
        return monitorRegistered
    }

    override fun setMonitorRegistered(registered: Boolean) {
        monitorRegistered = registered
    }

    override fun registerObservers() {
        if(!isMonitorRegistered()) {
            setMonitorRegistered(true)
            // From N the system default network is followed; on Lollipop to M a request for
            // cellular or Wi-Fi is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager?.registerDefaultNetworkCallback(this)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val builder = NetworkRequest.Builder()
                builder.addTransportType(TRANSPORT_CELLULAR).addTransportType(TRANSPORT_WIFI)
                connectivityManager?.registerNetworkCallback(builder.build(), this)
            }

            // Reports the current network right away, since callbacks fire only on later changes.
            // Below Lollipop no callback is registered, so this is the only report.
            updateNetworkInfo(connectivityManager?.activeNetwork)
        }

    }

    override fun unregisterObservers() {
        if(isMonitorRegistered()) {
            connectivityManager?.unregisterNetworkCallback(this)
            setMonitorRegistered(false)
        }
    }

    override fun onAvailable(network: Network) {
        updateNetworkInfo(network)
    }

    override fun onLost(network: Network) {
        // A lost network is reported as null, whichever network was lost.
        updateNetworkInfo(null)
    }

    override fun updateNetworkInfo(network: Network?) {
        listener.onChange(network)
    }
}
