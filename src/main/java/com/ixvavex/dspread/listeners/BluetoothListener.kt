/*
 * Callbacks fired when the local Bluetooth adapter turns on or begins turning off.
 */
package com.ixvavex.dspread.listeners

interface BluetoothListener {

    fun onBluetoothEnabled()

    fun onBluetoothDisabled()
}
