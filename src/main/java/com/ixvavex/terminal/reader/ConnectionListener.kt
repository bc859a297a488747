/*
 * Receives progress callbacks as a reader connection moves through enabling Bluetooth, scanning,
 * connecting, and then success or an error.
 */
package com.ixvavex.terminal.reader

import android.bluetooth.BluetoothDevice
import com.ixvavex.common.StatusCode
import com.ixvavex.terminal.models.ReaderInfo

interface ConnectionListener {
    fun enablingBluetooth()
    fun onSearchingDevices()
    fun onScanFinished(foundDevices: List<BluetoothDevice>)
    fun onConnectingDevice()
    fun onDeviceConnected(battery: Double)
    fun onError(errorType: StatusCode.Connection)
    /**
     * The empty default body lets implementers ignore reader info updates.
     */
    fun onDeviceInfoUpdated(readerInfo: ReaderInfo) {}
}
