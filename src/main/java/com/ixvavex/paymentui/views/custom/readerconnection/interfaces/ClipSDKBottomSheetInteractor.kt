/*
 * Declares the callbacks a bottom sheet interactor receives for searching, connecting, found
 * devices, errors and back navigation.
 */
package com.ixvavex.paymentui.views.custom.readerconnection.interfaces

import android.bluetooth.BluetoothDevice

interface ClipSDKBottomSheetInteractor {
    fun onSearchingDevices()
    fun onConnectingToDevice()
    fun onDeviceConnected()
    fun onError(message: Int)
    fun onDevicesFound(devices: List<BluetoothDevice>)
    fun handleBack()
}
