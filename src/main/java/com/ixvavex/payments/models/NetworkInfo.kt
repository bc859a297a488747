package com.ixvavex.payments.models

/**
 * The defaults differ by field: an empty connection type, "n/a" for signal strength, and null for
 * the Wi-Fi name.
 */
open class NetworkInfo(
        var connectionType: String? = "",
        var signalStrength: String = "n/a",
        var wifiName: String? = null
)
