/*
 * Forwards connectivity changes to a NetworkStateListener through the CONNECTIVITY_ACTION
 * broadcast. Once registerObservers registers this receiver, each matching broadcast passes the
 * current active network to the listener. A flag makes repeated register or unregister calls do
 * nothing.
 */
package com.ixvavex.payments.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network

class NetworkChangeBroadcastReceiver(
    private val context: Context,
    private val connectivityManager: ConnectivityManager?,
    private val listener: NetworkStateListener
) : BroadcastReceiver(), NetworkMonitor {
    private var monitorRegistered = false

    override fun isMonitorRegistered(): Boolean {
        return monitorRegistered
    }

    override fun setMonitorRegistered(registered: Boolean) {
        monitorRegistered = registered
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Other intents and a null intent are ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION != intent?.action) {
            return
        }
        updateNetworkInfo(connectivityManager?.activeNetwork)
    }

    override fun registerObservers() {
        // The flag is set before registering, and unregisterObservers clears it only after the
        // receiver is removed.
        if(!isMonitorRegistered()) {
            setMonitorRegistered(true)
            context.registerReceiver(this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    override fun unregisterObservers() {
        if(isMonitorRegistered()) {
            context.unregisterReceiver(this)
            setMonitorRegistered(false)
        }
    }

    override fun updateNetworkInfo(network: Network?) {
        listener.onChange(network)
    }
}
