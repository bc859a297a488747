/*
 * Declares the callbacks for a bottom sheet that follows a Bluetooth reader's connection:
 * searching, found devices, enabling Bluetooth, connecting, connected with a battery level, and
 * the failure outcomes.
 */
package com.ixvavex.paymentui.views.custom.readerconnection.interfaces

import android.bluetooth.BluetoothDevice
import com.ixvavex.terminal.reader.ReaderConnectionStatus

interface ClipSDKBottomSheetConnector {
    /**
     * Takes a nullable status and reports back through a callback that receives a connected flag
     * and a battery level.
     */
    fun handleLastConnectionStatus(readerStatus: ReaderConnectionStatus?, status: (isConnected: Boolean, batteryLevel: Double) -> Unit)
    fun onSearchingDevices()
    fun onDevicesFound(devices: List<BluetoothDevice>)
    fun enablingBluetooth()
    fun onConnectingDevice()
    fun onDeviceConnected(battery: Double)
    fun onNoReaderFound()
    fun onConnectionLost()
    fun onConnectionFailed()
}
