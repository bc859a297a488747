/*
 * Builds a NetworkInfo for a network: a connection description, the downstream bandwidth in Kbps
 * and, for Wi-Fi, the SSID from WifiManager. From Lollipop the Wi-Fi test uses the network's
 * transport capabilities. Earlier releases use the active network's type name and report bandwidth
 * as "n/a".
 */
package com.ixvavex.payments.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import com.ixvavex.payments.models.NetworkInfo

fun ConnectivityManager?.getNetworkInfo(context: Context, network: Network?): NetworkInfo {
    val wifiManager: WifiManager? =
        context.applicationContext?.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    // With no ConnectivityManager or no network, an empty NetworkInfo is returned before any field
    // is read.
    if (this == null || network == null) {
        return NetworkInfo()
    }

    val bandwidth: String?
    val description: String?
    val ssid: String?

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val isWifi = getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        bandwidth = getNetworkCapabilities(network)?.linkDownstreamBandwidthKbps.toString()
        description = if (isWifi == true) {
            "wifi"
        } else {
            activeNetworkInfo?.subtypeName
        }

        ssid = if (isWifi == true) {
            wifiManager?.connectionInfo?.ssid
        } else {
            null
        }
    } else {
        // takeIf keeps the type name only when it equals "WIFI" ignoring case, so the check below
        // then selects the SSID lookup.
        val wifiTypeName = activeNetworkInfo?.typeName?.takeIf { it.equals("WIFI", true) }
        bandwidth = "n/a"
        description = wifiTypeName ?: activeNetworkInfo?.subtypeName

        ssid = if (description.equals("WIFI", true)) {
            wifiManager?.connectionInfo?.ssid
        } else {
            null
        }
    }

    return NetworkInfo(description, bandwidth, ssid)
}
