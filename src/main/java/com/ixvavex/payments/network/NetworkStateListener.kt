/*
 * Receives the network a monitor reports, or null when none is reported.
 */
package com.ixvavex.payments.network

import android.net.Network

interface NetworkStateListener {
    fun onChange(network: Network?)
}
