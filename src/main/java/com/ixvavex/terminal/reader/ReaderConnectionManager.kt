/*
 * Controls the Bluetooth reader connection lifecycle. It checks permissions and requests them from
 * an activity or a fragment. It also scans, connects with device limits, and disconnects or
 * forgets the device. Sleep mode and contactless support are adjusted here too. As a
 * ReaderConnectionStateWatcher it receives status updates, and start binds it to a lifecycle owner
 * and a ConnectionListener.
 */
package com.ixvavex.terminal.reader

import android.app.Activity
import android.bluetooth.BluetoothDevice
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.ixvavex.terminal.models.DeviceLimits

interface ReaderConnectionManager : ReaderConnectionStateWatcher {
    val isReaderPresent: Boolean
    fun start(lifecycleOwner: LifecycleOwner, connectionListener: ConnectionListener)
    fun requestClipPermissions(activity: Activity, requestCode: Int)
    fun requestClipPermissions(fragment: Fragment, requestCode: Int)
    fun hasPermissions(): Boolean
    fun scanForReaders()
    fun connectionStatus(): ReaderConnectionStatus?
    fun connectToDevice(device: BluetoothDevice, deviceLimits: DeviceLimits)
    fun forgetConnectedDevice()
    fun disconnectFromDevice()
    fun updateSleepMode(time: Int)
    fun enableContactlessSupport(enabled: Boolean)
    fun stopWatchingReaderInfo(lifecycleOwner: LifecycleOwner)
}
