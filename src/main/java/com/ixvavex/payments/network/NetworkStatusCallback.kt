/*
 * Reports network changes to a NetworkStateListener through ConnectivityManager callbacks.
 * registerObservers uses the default-network callback from N, or a Wi-Fi or cellular request
 * before it, and then reports the current network at once. After that, the system's onAvailable
 * and onLost calls pass a network to the listener. A flag makes repeated register or unregister
 * calls do nothing.
 */
package com.ixvavex.payments.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkRequest
import android.os.Build

internal class NetworkStatusCallback(
    private val connectivityManager: ConnectivityManager?,
    private val listener: NetworkStateListener
) : ConnectivityManager.NetworkCallback(), NetworkMonitor {
    private var monitorRegistered = false
    /**
     * Holds the networks seen by onAvailable before N. mutableSetOf keeps insertion order, so
     * lastOrNull gives the most recently added network still present.
     */
    private val availableNetworks = mutableSetOf<Network>()

    override fun isMonitorRegistered(): Boolean {
        return monitorRegistered
    }

    override fun setMonitorRegistered(registered: Boolean) {
        monitorRegistered = registered
    }

    override fun registerObservers() {
        if(!isMonitorRegistered()) {
            setMonitorRegistered(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager?.registerDefaultNetworkCallback(this)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val builder = NetworkRequest.Builder()
                builder.addTransportType(TRANSPORT_CELLULAR).addTransportType(TRANSPORT_WIFI)
                connectivityManager?.registerNetworkCallback(builder.build(), this)
            }

            // Gives the listener a starting value without waiting for a callback; below M, null is
            // sent.
            updateNetworkInfo(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) connectivityManager?.activeNetwork else null
            )
        }

    }

    override fun unregisterObservers() {
        if(isMonitorRegistered()) {
            connectivityManager?.unregisterNetworkCallback(this)
            // Clearing the set keeps networks from a previous registration out of later onLost
            // reports.
            availableNetworks.clear()
            setMonitorRegistered(false)
        }
    }

    override fun onAvailable(network: Network) {
        // Only the Lollipop to M request reports each matching network; from N the default
        // network's callback reports a loss only when no network is left.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) availableNetworks.add(network)
        updateNetworkInfo(network)
    }

    override fun onLost(network: Network) {
        // After a loss, a network that is still available is reported, or null when none is left.
        availableNetworks.remove(network)
        // Example: A and then B become available and B is lost, so A is reported. From N the set
        // stays empty, so null is sent.
        updateNetworkInfo(availableNetworks.lastOrNull())
    }

    override fun updateNetworkInfo(network: Network?) {
        listener.onChange(network)
    }
}
