/*
 * Contract shared by connectivity monitors: a registration flag, a register and unregister pair,
 * and network reporting.
 */
package com.ixvavex.payments.network

import android.net.Network

interface NetworkMonitor {
    fun isMonitorRegistered(): Boolean
    fun setMonitorRegistered(registered: Boolean)
    fun registerObservers()
    fun unregisterObservers()
    fun updateNetworkInfo(network: Network?)
}
