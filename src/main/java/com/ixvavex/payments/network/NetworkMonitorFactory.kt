/*
 * Creates a NetworkMonitor from a context, a listener to notify and an optional
 * ConnectivityManager.
 */
package com.ixvavex.payments.network

import android.content.Context
import android.net.ConnectivityManager

interface NetworkMonitorFactory {
    fun build(context: Context, listener: NetworkStateListener, connectivityManager: ConnectivityManager?): NetworkMonitor
}
