/*
 * Declares the user actions that reader connection views forward: scanning, connecting to a chosen
 * Bluetooth device, and calling or emailing customer happiness.
 */
package com.ixvavex.paymentui.views.custom.readerconnection.interfaces

import android.bluetooth.BluetoothDevice

interface ClipSDKReaderConnectionActionListener {
    fun onScanReaders()
    fun onConnectToReader(device: BluetoothDevice)
    fun onCallCustomerHappiness()
    fun onEmailCustomerHappiness()
}
