package com.ixvavex.paymentui.utils

/**
 * Hands a phone call or an e-mail over to the apps of the device.
 */
interface IntentLauncher {
    fun launchCallIntent(phone: String)
    fun launchEmailIntent(email: String)
}
