/*
 * Chooses how network changes are monitored based on the running Android release.
 */
package com.ixvavex.payments.managers

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build

import com.ixvavex.payments.network.NetworkChangeBroadcastReceiver
import com.ixvavex.payments.network.NetworkMonitor
import com.ixvavex.payments.network.NetworkMonitorFactory
import com.ixvavex.payments.network.NetworkStateListener
import com.ixvavex.payments.network.NetworkStatusCallback

object NetworkManager: NetworkMonitorFactory {

    override fun build(context: Context, listener: NetworkStateListener, connectivityManager:
    ConnectivityManager?): NetworkMonitor =

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later a connectivity callback is used; the connectivity manager may
            // be null here.
            NetworkStatusCallback(connectivityManager, listener)
        } else {
            // Older releases fall back to a broadcast receiver, which also needs the context.
            NetworkChangeBroadcastReceiver(context, connectivityManager, listener)
        }

}
