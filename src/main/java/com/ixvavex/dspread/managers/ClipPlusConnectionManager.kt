/*
 * Bridges a ClipPlusApi and a DspreadReader to the ReaderConnectionManager contract and turns
 * reader connection states into ConnectionListener callbacks. Status changes arrive through update
 * and scanForReaders and are stored in a MutableLiveData. They reach updateReaderStatus only
 * through an observer registered in start, so callbacks fire only while the given lifecycle owner
 * lets that LiveData deliver. Device commands go to the DspreadReader given to connect, which must
 * be called before any of them. Reader info from two watchers is cached and passed to the
 * listener, and updateSleepMode reuses that cache.
 */
package com.ixvavex.dspread.managers

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.ixvavex.common.StatusCode
import com.ixvavex.dspread.ClipPlusApi
import com.ixvavex.dspread.DspreadReader
import com.ixvavex.terminal.models.DeviceLimits
import com.ixvavex.terminal.models.ReaderInfo
import com.ixvavex.terminal.reader.ConnectionListener
import com.ixvavex.terminal.reader.ReaderConnectionManager
import com.ixvavex.terminal.reader.ReaderConnectionStatus
import com.ixvavex.terminal.reader.ReaderType

internal class ClipPlusConnectionManager(
    private val readerApi: ClipPlusApi,
) : ReaderConnectionManager {

    /**
     * Set by connect and declared lateinit, so any forwarding method called before connect throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var service: DspreadReader
    private var readerType: ReaderType? = null

    /**
     * Holds the latest connection status and is null until update or scanForReaders first sets it;
     * it is written with setValue, so writers must run on the main thread.
     */
    private val connectionStatus = MutableLiveData<ReaderConnectionStatus>()
    private var connectionStatusListener: ConnectionListener? = null

    /**
     * Last non-null info from either watcher in watchReaderInfo; while it is null, updateSleepMode
     * sends no info update.
     */
    private var readerInfo :ReaderInfo? = null
    fun connect(service:  DspreadReader) {
        this.service = service
    }

    /**
     * The listener is stored before observing because observe can deliver the current value at
     * once if the owner is already started.
     */
    override fun start(lifecycleOwner: LifecycleOwner, connectionListener: ConnectionListener) {
        this.connectionStatusListener = connectionListener
        connectionStatus.observe(lifecycleOwner, observer)
        activeReaderConnectionStateManager.start(
            lifecycleOwner,
            this
        )
        watchReaderInfo(lifecycleOwner)
    }


    /**
     * Each status gives at most one listener call; states not listed fall to the else branch and
     * are dropped, and a null listener turns every branch into a no-op.
     */
    private fun updateReaderStatus(status: ReaderConnectionStatus){
        when(status){

            is ReaderConnectionStatus.EnablingBluetooth -> {
                connectionStatusListener?.enablingBluetooth()
            }
            is ReaderConnectionStatus.Connecting -> {
                connectionStatusListener?.onConnectingDevice()
            }
            is ReaderConnectionStatus.ConnectionFailed -> {
                connectionStatusListener?.onError(StatusCode.Connection.DEVICE_FAILED_TO_CONNECT)
            }
            is ReaderConnectionStatus.ConnectionLost -> {
                connectionStatusListener?.onError(StatusCode.Connection.DEVICE_CONNECTION_LOST)
            }
            is ReaderConnectionStatus.MultipleReaders -> {
                // Readers with a null name are dropped, so a status with two readers, one of them
                // unnamed, passes a one-item list to onScanFinished.
                val readers = status.readers
                val readersList = readers.filter { reader ->
                    reader.name != null
                }.ifEmpty {
                    emptyList()
                }
                connectionStatusListener?.onScanFinished(readersList)
            }
            is ReaderConnectionStatus.NoReader -> {
                connectionStatusListener?.onError(StatusCode.Connection.NO_READER_DETECTED)
            }
            is ReaderConnectionStatus.Searching -> {
                connectionStatusListener?.onSearchingDevices()
            }
            is ReaderConnectionStatus.NoDevicesFound  -> {
                connectionStatusListener?.onError(StatusCode.Connection.NO_DEVICES_FOUND)
            }
            is ReaderConnectionStatus.Connected -> {
                connectionStatusListener?.onDeviceConnected(status.battery)
            }
            else -> {
                //does not needs handling all cases
            }
        }

    }
    /**
     * Status changes come in here from the state manager started in start; the observer, not this
     * method, forwards them to the listener.
     */
    override fun update(status: ReaderConnectionStatus, reader: ReaderType) {
        connectionStatus.value = status
        this.readerType = reader
    }

    override fun enableContactlessSupport(enabled: Boolean) {
        service.updateCtlsSupport(enabled)
    }

    override fun connectionStatus(): ReaderConnectionStatus? {
        return connectionStatus.value
    }

    override fun scanForReaders() {
        // With no Bluetooth adapter the scan ends here after reporting BLUETOOTH_UNAVAILABLE, and
        // the trailing ?: Unit keeps the return value Unit when no listener is set.
        val defaultAdapter = BluetoothAdapter.getDefaultAdapter()
            ?: return connectionStatusListener?.onError(StatusCode.Connection.BLUETOOTH_UNAVAILABLE) ?: Unit
        // This is set before the permission check, so the listener hears enablingBluetooth even
        // when the scan is then refused for missing permissions.
        connectionStatus.value = ReaderConnectionStatus.EnablingBluetooth
        if(hasPermissions()){
            readerApi.context?.let {
                service.scanForReaders(it)
            }
        } else {
            connectionStatusListener?.onError(StatusCode.Connection.BLUETOOTH_MISSING_PERMISSIONS)
        }
    }

    override fun connectToDevice(device: BluetoothDevice, deviceLimits: DeviceLimits) {
        service.connection.connectToDevice(
            device,
            deviceLimits
        )
    }

    override fun forgetConnectedDevice() {
        service.connection.forgetConnectedDevice()
    }

    override fun disconnectFromDevice() {
        service.connection.disconnectFromDevice()
    }

    /**
     * True only for the Connected state; any other state, or a null status before the first
     * update, counts as no reader.
     */
    override val isReaderPresent: Boolean get() {
       return connectionStatus.value is ReaderConnectionStatus.Connected
    }

    override fun hasPermissions(): Boolean {
        // All three permissions must be granted; a null context gives false, so scanForReaders
        // then reports missing permissions.
        return readerApi.context?.let { it ->
            ContextCompat.checkSelfPermission(
                it,
                Manifest.permission.BLUETOOTH
            ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                        it,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                        it,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
        }?:false
    }

    private val defaultNoPermissionCode = -11
    private var userRequestPermissionsCode = defaultNoPermissionCode
    /**
     * These are the same three permissions that hasPermissions checks, so the two lists have to
     * change together.
     */
    private val necessaryPermissions by lazy {
        arrayOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    /**
     * The grant result goes to the activity's onRequestPermissionsResult with this requestCode.
     */
    override fun requestClipPermissions(activity: Activity, requestCode: Int) {
        userRequestPermissionsCode = requestCode
        ActivityCompat.requestPermissions(activity, necessaryPermissions, userRequestPermissionsCode)
    }

    override fun requestClipPermissions(fragment: Fragment, requestCode: Int) {
        userRequestPermissionsCode = requestCode
        fragment.requestPermissions( necessaryPermissions, userRequestPermissionsCode)
    }

    override fun updateSleepMode(time: Int) {
        service.updateSleepMode(time)
        // The listener gets a copy with the new sleepModeTime, while the cached readerInfo keeps
        // the old time until a watcher reports again.
        readerInfo?.let {
            val updatedReaderInfo = it.copy(sleepModeTime = time)
            connectionStatusListener?.onDeviceInfoUpdated(
                updatedReaderInfo
            )
        }
    }

    /**
     * Every listener callback for a status passes through this observer, so none fire while the
     * lifecycle owner is inactive.
     */
    private val observer = Observer<ReaderConnectionStatus> { status ->
            updateReaderStatus(status)
    }
    /**
     * Built on first use, in start or stopWatchingReaderInfo, and then shared by both.
     */
    private val activeReaderConnectionStateManager : ActiveReaderConnectionStateManager by lazy {
        ActiveReaderConnectionStateManager(readerApi)
    }
    /**
     * Both sources write the same cache and notify the listener the same way; null emissions are
     * ignored, so a known readerInfo is never cleared here.
     */
    private fun watchReaderInfo(lifecycleOwner: LifecycleOwner){
        activeReaderConnectionStateManager.watchReaderConnection {
            it?.let {
                readerInfo = it
                connectionStatusListener?.onDeviceInfoUpdated(it)
            }
        }
        readerApi.watchReaderInfo(
                lifecycleOwner
            ) {
                it?.let {
                    readerInfo = it
                    connectionStatusListener?.onDeviceInfoUpdated(it)
                }
            }
    }

    /**
     * Stops both watchers set up in watchReaderInfo; the LiveData observer registered in start
     * stays in place.
     */
    override fun stopWatchingReaderInfo(lifecycleOwner: LifecycleOwner) {
        activeReaderConnectionStateManager.stopWatchingReaderConnection()
        readerApi.stopWatchingReaderInfo(lifecycleOwner)
    }


}
