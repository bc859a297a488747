package com.ixvavex.dspread.managers

import android.content.Context
import com.ixvavex.dspread.listeners.BluetoothListener

/**
 * Handles operations with local Bluetooth device.
 */
interface BluetoothManager {
    /**
     * Check if Bluetooth is enabled.
     */
    val isEnabled: Boolean

    /**
     * Enables Bluetooth.
     * @see {@link BluetoothManager.isEnabled} to check Bluetooth status.
     * {@link BluetoothListener} is triggered after the bluetooth turns on.
     */
    fun enable(context: Context, bluetoothListener: BluetoothListener)
}
