/*
 * Implements BluetoothManager by asking the adapter to turn on and receiving adapter state
 * broadcasts itself, forwarding them to the listener from the latest enable call. The receiver is
 * registered once, on the application context when available. A null adapter reads as disabled.
 */
package com.ixvavex.dspread.managers

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.ixvavex.dspread.listeners.BluetoothListener

class AndroidBluetoothManager(
    private val bluetoothAdapter: BluetoothAdapter?,
) : BroadcastReceiver(), BluetoothManager {

    private var bluetoothListener: BluetoothListener? = null

    private var isRegistered = false

    override val isEnabled: Boolean
        get() {
            return bluetoothAdapter?.isEnabled == true
        }

    override fun enable(context: Context, bluetoothListener: BluetoothListener) {
        this.bluetoothListener = bluetoothListener

        if (!isRegistered) {
            (context.applicationContext ?: context).registerReceiver(
                this,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            )
            isRegistered = true
        }

        bluetoothAdapter?.enable()
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The -1 default matches no branch, so an intent without the extra is ignored, as are
        // STATE_OFF and STATE_TURNING_ON.
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
            BluetoothAdapter.STATE_ON -> {
                bluetoothListener?.onBluetoothEnabled()
            }

            // Disabled is reported as soon as the adapter starts turning off, not once it is fully
            // off.
            BluetoothAdapter.STATE_TURNING_OFF -> {
                bluetoothListener?.onBluetoothDisabled()
            }
        }
    }
}
