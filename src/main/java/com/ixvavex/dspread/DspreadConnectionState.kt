/*
 * Models the reader connection as a closed set of states that other code can observe and compare;
 * only Connected counts as having a device, and every state reports the DSpread reader type.
 */
package com.ixvavex.dspread

import android.bluetooth.BluetoothDevice

import com.ixvavex.dspread.models.DspreadDevice
import com.ixvavex.terminal.reader.ConnectionState
import com.ixvavex.terminal.reader.ReaderType

sealed class DspreadConnectionState : ConnectionState {
    override fun hasConnectedDevice(): Boolean {
        return this is Connected
    }

    override fun activeReader(): ReaderType {
        return ReaderType.DSpread
    }

    // Singleton states compare by identity; states carrying data compare by type only.
    override fun equals(other: Any?): Boolean {
        // For example, Connected(a) equals Connected(b) for any two devices, and
        // Disconnected(true) equals Disconnected(false); any object that is not one of these state
        // types compares unequal.
        return if (other is Connecting ||
            other is Scanning.InProgress ||
            other is Scanning.NoDevicesFound ||
            other is Error.FailedToInstantiateDeviceInfo ||
            other is Error.FailedToConnectToDevice ||
            other is Error.BluetoothNotEnabled) {
            this === other
        } else if (other is Connected) {
            this is Connected
        } else if (other is Disconnected) {
            this is Disconnected
        } else if (other is Scanning.WaitingForSelection) {
            this is Scanning.WaitingForSelection
        } else false
    }

    override fun hashCode(): Int {
        // Uses the runtime class so the hash agrees with equals: states that compare equal are
        // always of the same class and so share a hash.
        return javaClass.hashCode()
    }

    object Connecting : DspreadConnectionState()
    class Connected(val device: DspreadDevice) : DspreadConnectionState()
    /**
     * previouslyConnected defaults to false and plays no part in equality, so two Disconnected
     * states with different flags still compare equal.
     */
    class Disconnected(
        val previouslyConnected: Boolean = false
    ) : DspreadConnectionState()

    sealed class Scanning : DspreadConnectionState() {
        object InProgress : Scanning()
        object NoDevicesFound: Scanning()
        class WaitingForSelection(val devices: List<BluetoothDevice>) : Scanning()
    }

    sealed class Error: DspreadConnectionState() {
        object FailedToInstantiateDeviceInfo : Error()
        object FailedToConnectToDevice : Error()
        object BluetoothNotEnabled : Error()
    }
}
