/*
 * Manages the Bluetooth link to a card reader through QPOSService and publishes progress as
 * DspreadConnectionState in `state`. connectOrElseScan either reconnects to the stored address or
 * scans for devices whose names start with MPOS or QPOS. A connection then runs as a chain of
 * service callbacks: id, then KSN, then info, then shutdown time on V2 readers, then the
 * updateTags EMV batch, then one TLV per entry in limitsUpdateTags, and finally
 * officiallyConnected. The flags onlyUpdateInfo and isUpdatingSleepTime, together with the cached
 * ids, info and KSN, decide where each callback sends the chain next.
 */
package com.ixvavex.dspread

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.util.AndroidRuntimeException
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData

import com.dspread.xpos.QPOSService
import com.ixvavex.common.extensions.bgThread
import com.ixvavex.common.extensions.uiThread
import com.ixvavex.dspread.DspreadConnectionState.Connected
import com.ixvavex.dspread.DspreadConnectionState.Connecting
import com.ixvavex.dspread.DspreadConnectionState.Disconnected
import com.ixvavex.dspread.DspreadConnectionState.Error
import com.ixvavex.dspread.DspreadConnectionState.Scanning
import com.ixvavex.dspread.listeners.BluetoothListener
import com.ixvavex.dspread.managers.BluetoothManager
import com.ixvavex.dspread.models.DspreadDevice
import com.ixvavex.dspread.models.DspreadDeviceIds
import com.ixvavex.dspread.models.DspreadDeviceInfo
import com.ixvavex.dspread.models.DspreadDeviceKSN
import com.ixvavex.dspread.models.toReaderInfo
import com.ixvavex.dspread.storage.DeviceDataSource
import com.ixvavex.terminal.models.DeviceLimits
import com.ixvavex.terminal.models.ReaderInfo
import com.ixvavex.terminal.reader.ReaderUpdateRequestListener
import com.ixvavex.terminal.reader.UpdateListener
import com.ixvavex.terminal.reader.UpdateType

import java.util.Hashtable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DspreadConnector(
    private val qposService: QPOSService,
    private val store: DeviceDataSource<DspreadDevice>,
    private val bluetoothManager: BluetoothManager,
    private val context: Context
) : Dspread.Connection, BluetoothListener {
    /**
     * Starts as Disconnected(true) when a reader address is already stored, so the UI can offer a
     * reconnect before any scan.
     */
    val state: MutableLiveData<DspreadConnectionState> =
        MutableLiveData<DspreadConnectionState>().also {
            it.value = Disconnected(isConnectable())
        }

    /**
     * Refreshed from device() each time info or shutdown time arrives.
     */
    val liveDeviceInfo = MutableLiveData<ReaderInfo>()

    /**
     * Keeps the scan watchdog loop in qposScan running; scan-finished, not-detected and the
     * watchdog timeout all clear it.
     */
    private var timeControl = false

    /**
     * Set by updateReaderInfo; if the reader is already Connected, the info reply then only
     * refreshes liveDeviceInfo and skips the EMV update.
     */
    private var onlyUpdateInfo = false
    /**
     * Marks a shutdown-time reply as the read-back after setShutDownTime rather than a step of the
     * connect chain.
     */
    private var isUpdatingSleepTime = false
    /**
     * potentialDeviceAddress is the address being tried; it is copied to connectedDeviceAddress
     * only in onDeviceConnected.
     */
    private var connectedDeviceAddress: String? = null
    private var potentialDeviceAddress: String? = null
    /**
     * Filled by onDeviceFound and emptied at the start of every scan.
     */
    private var availableDevices: ArrayList<BluetoothDevice> = arrayListOf()

    /**
     * Cached pieces that device() combines; onDeviceConnected loads them from the store for known
     * readers.
     */
    private var deviceIds: DspreadDeviceIds? = null
    private var deviceInfo: DspreadDeviceInfo? = null
    private var deviceKsn: DspreadDeviceKSN? = null

    private var readerUpdateRequestListener: ReaderUpdateRequestListener? = null
    private var updateListener: UpdateListener? = null

    //EMV Updates
    private val disablePinOnlineValue = "E0B8C8"
    private val disableSkipOfflinePin = "F4F060FAAFFE8000"
    private val mexicoCountryCodeValue = "0484"

    private val TAC_Online = "DE00FC9800"
    private val TAC_Default = "DC50FC9800"
    private val goOnlineTag = "9F8147"
    private val goOnlineVal = "01"
    private val terminal_Default_Transaction_Qualifiers = "B2C04000"
    private val terminalContactlessOfflineFloorLimit = "000000000000"

    /**
     * With null limits, limitsUpdateTags stays empty, so the chain goes straight from the
     * updateTags batch to officiallyConnected.
     */
    private var contactlessTransactionLimit = "000000040000"
    private var ctlsCvmLimit = "000000040000"
    private var contactCvmLimit = "000000000000"
    /**
     * Index of the next limitsUpdateTags entry to send; the chain ends once it reaches the list
     * size.
     */
    private var contactLimitsUpdateCounter = 0
    private var limitsUpdateTags = arrayListOf<String>()


    /**
     * Sent as one batch with updateEmvAPP during every connect; fillDeviceLimitsList appends a
     * DF21 entry to it.
     */
    private val updateTags = arrayListOf(
        "DF72$disableSkipOfflinePin",
        "9F33$disablePinOnlineValue",
        "DF19$terminalContactlessOfflineFloorLimit",
    )

    /**
     * Limits are applied only after the connection attempt has returned.
     */
    suspend fun create(context: Context, limits: DeviceLimits?) {
        this.connectOrElseScan(context)
        if(limits != null) {
            this.fillDeviceLimitsList(limits)
        }
    }

    /**
     * Appends a DF21 entry to updateTags rather than replacing it, so each call adds one more
     * entry. limitsUpdateTags gets the contactless transaction limit (DF8124) and CVM required
     * limit (DF8126) as TLVs, which the per-tag chain in onReturnUpdateEMVResult sends before
     * officiallyConnected.
     */
    private fun fillDeviceLimitsList(limits: DeviceLimits?){
        // qpsLimit becomes the contact CVM limit carried by the DF21 entry.
        contactCvmLimit = formatAmountForTag(limits?.qpsLimit.toString())
        contactlessTransactionLimit = formatAmountForTag(limits?.ctlsTrxnLimit.toString())
        ctlsCvmLimit = formatAmountForTag(limits?.ctlsCvmLimit.toString())

        updateTags.add(
            "DF21$contactCvmLimit")
        limitsUpdateTags = arrayListOf(
            "DF812406$contactlessTransactionLimit",
            "DF812606$ctlsCvmLimit")
        // Resetting the counter makes the next EMV result start again at the first limits tag.
        contactLimitsUpdateCounter = 0
    }

    /**
     * All three permissions must be granted; otherwise connectOrElseScan stops with
     * BluetoothNotEnabled.
     */
    private fun hasPermissions(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH
        ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * If Bluetooth is off, the manager is asked to enable it with this object as listener, and
     * onBluetoothEnabled later restarts connectOrElseScan.
     */
    private fun scanForDevices(context: Context) {
        state.value = Scanning.InProgress
        availableDevices.clear()

        try {
            if (bluetoothManager.isEnabled) {
                qposScan(context)
            } else {
                bluetoothManager.enable(context, bluetoothListener = this)
            }
        } catch (exception: NullPointerException) {
            state.value = Error.BluetoothNotEnabled
        } catch (exception: AndroidRuntimeException) {
            state.value = Error.FailedToInstantiateDeviceInfo
        }
    }

    fun isReaderPresent(): Boolean {
        return qposService.isQposPresent
    }

    /**
     * connectOrElseScan is a suspend function, so it runs in a new coroutine on uiThread.
     */
    override fun onBluetoothEnabled() {
        try {
            CoroutineScope(uiThread).launch { connectOrElseScan(context) }
        } catch (exception: Exception) {
            state.value = Error.FailedToInstantiateDeviceInfo
        }
    }

    /**
     * Disconnected is reported as connectable only if a reader was connected earlier.
     */
    override fun onBluetoothDisabled() {
        disconnectFromDevice()
        officiallyDisconnected()
    }


    /**
     * Besides starting the service scan, this runs a watchdog: every 500 ms it counts a tick, and
     * after 31 ticks (about 15.5 s) with the state still Scanning.InProgress it stops the scan and
     * reports NoDevicesFound.
     */
    private fun qposScan(context: Context) {
        timeControl = true
        qposService.clearBluetoothBuffer()
        qposService.scanQPos2Mode(context, 3)
        state.value = Scanning.InProgress
        CoroutineScope(bgThread).launch {
            var ticks = 0
            while (timeControl) {
                ticks++
                delay(500L)
                if (ticks > 30 && (state.value is Scanning.InProgress) && timeControl) {
                    qposService.stopScanQPos2Mode()
                    // The loop runs on bgThread, so the state is written from a uiThread
                    // coroutine.
                    CoroutineScope(uiThread).launch { state.value = Scanning.NoDevicesFound }
                    timeControl = false
                }
            }
        }

    }

    fun connectToDevice(device: BluetoothDevice, limits: DeviceLimits?) {
        if (limits != null) {
            fillDeviceLimitsList(limits)
        }
        val address = device.address
        connectToAddress(address)
    }

    /**
     * Reconnects synchronously to the stored address on bgThread. If the reader is then present,
     * the connect chain starts directly; otherwise, or when nothing is stored, it falls back to a
     * scan.
     */
    suspend fun connectOrElseScan(context: Context) {
        if (!hasPermissions(context)) {
            state.value = Error.BluetoothNotEnabled
            return
        }
        val lastAddress = store.getLastConnectedReaderAddress()
        if (lastAddress == null) {
            scanForDevices(context)
        } else {
            potentialDeviceAddress = lastAddress

            state.value = Connecting
            withContext(bgThread) {
                qposService.syncConnectBluetooth(true, 10, potentialDeviceAddress)
            }


            if (qposService.isQposPresent) {
                onDeviceConnected()
            } else {
                scanForDevices(context)
            }
        }
    }

    /**
     * Once the stored address is cleared, isConnectable is false and the next connectOrElseScan
     * scans instead of reconnecting.
     */
    fun forgetConnectedDevice() {
        store.clearLastConnectedReaderAddress()
        connectedDeviceAddress = null
        disconnectFromDevice()
    }

    fun disconnectFromDevice() {
        if (qposService.isQposPresent) {
            qposService.disconnectBT()
        }
    }

    private fun isConnectable(): Boolean {
        return store.getLastConnectedReaderAddress() != null
    }


    /**
     * Unlike connectOrElseScan, this returns at once; the outcome arrives later through the
     * callbacks below.
     */
    private fun connectToAddress(address: String) {
        potentialDeviceAddress = address

        qposService.connectBluetoothDevice(true, 10, potentialDeviceAddress)
        state.value = Connecting

    }

    /**
     * Saves the assembled device under the connected address and publishes Connected. If the store
     * has no carnet key update recorded for this posId, it also asks the reader for its EMV
     * application list. A null device() gives FailedToInstantiateDeviceInfo.
     */
    private fun officiallyConnected() {
        val device = this.device()

        if (device != null) {
            if (connectedDeviceAddress != null) {
                store.saveDevice(connectedDeviceAddress!!, device)
            }

            state.value = Connected(device)


            if(!this.store.hasCarnetKeyUpdate(device.ids.posId)){
                qposService.updateEmvAPP(QPOSService.EMVDataOperation.AttainList, ArrayList())
            }
        } else{
            state.value = Error.FailedToInstantiateDeviceInfo
        }
    }

    /**
     * connectedDeviceAddress is cleared only by forgetConnectedDevice, so the flag reflects
     * whether a reader was ever connected this session.
     */
    private fun officiallyDisconnected() {
        if (connectedDeviceAddress != null) {
            state.value = Disconnected(true)
        } else {
            state.value = Disconnected(false)
        }
    }

    /**
     * False while ids are unknown.
     */
    private fun isV2Reader(): Boolean {
        return deviceIds?.posId?.startsWith(ReaderInfo.PREFIX_CLIP_STANDARD_READER_V2) ?: false
    }

    /**
     * A reader seen before reuses its stored ids, info and KSN and goes straight to getQposInfo. A
     * new reader starts with getQposId, which leads through onReturnQposId and onReturnQposKsn.
     * Clearing onlyUpdateInfo makes the info reply run the EMV update.
     */
    override suspend fun onDeviceConnected() {
        if (potentialDeviceAddress != null) {
            this.connectedDeviceAddress = potentialDeviceAddress
            store.saveLastConnectedReaderAddress(potentialDeviceAddress!!)
        }
        // With no address, the lookup uses an empty key.
        val device = store.getDevice(potentialDeviceAddress ?: "")

        onlyUpdateInfo = false
        if (device == null) {
            qposService.getQposId()
        } else {
            deviceIds = device.ids
            deviceInfo = device.info
            deviceKsn = device.ksn

            qposService.getQposInfo()
        }
    }

    /**
     * Also copies the posId into the shared clipPosID as a side effect. Returns null when
     * DspreadDevice.create cannot build a device from the cached parts.
     */
    fun device(): DspreadDevice? {
        if (deviceIds != null) clipPosID = deviceIds!!.posId
        return DspreadDevice.create(deviceKsn, deviceIds, deviceInfo)
    }

    override fun onDeviceDisconnected() {
        officiallyDisconnected()
    }

    override fun onDeviceNotDetected() {
        timeControl = false
        state.value = Error.FailedToConnectToDevice
    }

    /**
     * Stops the watchdog and offers the collected devices for selection, or reports that none were
     * found.
     */
    override fun onRequestDeviceScanFinished() {
        timeControl = false

        if (availableDevices.isNotEmpty()) {
            state.value = Scanning.WaitingForSelection(availableDevices)
        } else {
            state.value = Scanning.NoDevicesFound
        }
    }

    /**
     * Devices with a null name, or a name not starting with MPOS or QPOS, are ignored. Repeats are
     * not filtered out.
     */
    override fun onDeviceFound(bluetoothDevice: BluetoothDevice?) {
        if (bluetoothDevice?.name?.startsWith("MPOS") == true) {
            availableDevices.add(bluetoothDevice)
        } else if (bluetoothDevice?.name?.startsWith("QPOS") == true) {
            availableDevices.add(bluetoothDevice)
        }
    }

    /**
     * V2 readers fetch the shutdown time first, and their EMV update is sent from
     * onGetShutDownTime instead. For other readers the updateTags batch goes out here, unless this
     * is only an info refresh on a reader that is already Connected.
     */
    override fun onReturnQposInfo(qposInfo: Hashtable<String, String>?) {
        deviceInfo = DspreadDeviceInfo.create(qposInfo)
        liveDeviceInfo.value = device()?.toReaderInfo()

        if (isV2Reader()) {
            qposService.getShutDownTime()
        } else {
            if (onlyUpdateInfo) {
                if (state.value !is Connected) {
                    qposService.updateEmvAPP(QPOSService.EMVDataOperation.update, updateTags)
                } else {
                    onlyUpdateInfo = false
                }
            } else {
                qposService.updateEmvAPP(QPOSService.EMVDataOperation.update, updateTags)
            }
        }
    }

    /**
     * A reply with posId stores the ids and continues with the KSN. A reply with uid is read as
     * KSN data and skips straight to info. A reply with neither key ends the chain.
     */
    override fun onReturnQposId(ids: Hashtable<String, String>?) {
        if (ids?.keys?.contains("posId") == true) {
            deviceIds = DspreadDeviceIds.create(ids)
            qposService.getKsn()
        } else if (ids?.keys?.contains("uid") == true) {
            DspreadDeviceKSN.create(ids)?.let { deviceKsn = it }
            qposService.getQposInfo()
        }
    }

    override fun onReturnQposKsn(ksn: Hashtable<String, String>?) {
        DspreadDeviceKSN.create(ksn)?.let { deviceKsn = it }
        qposService.getQposInfo()
    }

    /**
     * Converts minutes to seconds, for example 5 gives 300; 0 becomes 0xFFFF, which
     * onGetShutDownTime reads back as 0.
     */
    override fun updateSleepMode(time: Int) {
        val timeToSleepSeconds = if (time != 0) (time * 60) else 0xFFFF

            isUpdatingSleepTime = true
            qposService.setShutDownTime(timeToSleepSeconds)

    }

    /**
     * Asks for an AID and CAPK update when the list lacks either of the two AIDs; a null list asks
     * for nothing.
     */
    override fun onAIDListRead(aids: String?) {
        if (aids != null && (!aids.contains("A0000007242010") || !aids.contains("A0000007241010"))) {
            readerUpdateRequestListener?.needsUpdates(UpdateType.AidAndCapk)
        }
    }

    /**
     * Called after the updateTags batch and after each limits TLV. With two limits tags: the first
     * result sends tag 0, the second sends tag 1, and the third finds the counter at 2 and calls
     * officiallyConnected. A failed update is only logged and does not stop the chain.
     */
    override fun onReturnUpdateEMVResult(succeeded: Boolean) {
        onlyUpdateInfo = false
        if(!succeeded){
            Log.e("DspreadConnector", "Failed to update country code")
        }

        if(this.contactLimitsUpdateCounter < this.limitsUpdateTags.size ){
            Log.i("EMVUpdate: ", "Last update was: ${succeeded}, Next update: ${this.limitsUpdateTags[this.contactLimitsUpdateCounter]}")
            qposService.updateEmvAPPByTlv(QPOSService.EMVDataOperation.update, this.limitsUpdateTags[this.contactLimitsUpdateCounter])

            this.contactLimitsUpdateCounter++
        }else{
            this.officiallyConnected()
        }
    }

    /**
     * Builds the 12-digit amount string used in the tags. "400" becomes "40000" and then
     * "000000040000"; "12.5" becomes "12.50", then "1250", then "000000001250". Values already 12
     * or more characters long are not padded.
     */
    private fun formatAmountForTag(amount: String?): String {
        if (amount == null) {
            return ""
        }
        var formattedAmount = ""
        if (amount.contains(".")) {
            val decimals = amount.substringAfterLast(".")
            formattedAmount =
                if (decimals.length == 1) amount+ "0" else amount
        }else{
            formattedAmount =  amount + "00"
        }
        formattedAmount = formattedAmount.replace(".", "")

        while (formattedAmount.length < 12){
            formattedAmount = "0" + formattedAmount
        }
        return formattedAmount
    }



    /**
     * Converts the hex seconds reply to minutes: "12C" is 300 s, which gives 5. "FFFF" gives 0,
     * and a value that cannot be parsed leaves 0.
     */
    override fun onGetShutDownTime(shutDownTime: String?) {
        var sleepTime = 0
        try {
            sleepTime =
                if (shutDownTime == "FFFF")
                    0
                else
                    (shutDownTime ?: "0").toInt(16) / 60
        } catch (exception: Exception) {
        }

        // For a sleep-time change, saves the updated device on bgThread. Otherwise it continues
        // the connect chain in the same way as onReturnQposInfo.
        if (isUpdatingSleepTime) {
            device()?.apply {
                this.info?.sleepModeTime = sleepTime

                if (connectedDeviceAddress != null) {
                    connectedDeviceAddress?.let {
                        CoroutineScope(bgThread).launch {
                            store.saveDevice(it, this@apply)
                        }
                    }
                }

            }
        } else {
            deviceInfo?.apply { deviceInfo?.sleepModeTime = sleepTime }

            if (onlyUpdateInfo) {
                if (state.value !is Connected) {
                    qposService.updateEmvAPP(QPOSService.EMVDataOperation.update, updateTags)
                } else {
                    onlyUpdateInfo = false
                }
            } else {
                qposService.updateEmvAPP(QPOSService.EMVDataOperation.update, updateTags)
            }
        }

        liveDeviceInfo.value = device()?.toReaderInfo()

        // Cleared on every reply, so the next shutdown-time reply is treated as part of the
        // connect chain again.
        isUpdatingSleepTime = false
    }

    /**
     * On success, the value is read back so the stored device and liveDeviceInfo get the new time.
     */
    override fun onReturnSetSleepTimeResult(succeeded: Boolean) {
        if (succeeded) {
            qposService.getShutDownTime()
        } else {
            isUpdatingSleepTime = false
        }
    }

    /**
     * Only a failure while Connecting changes the state; other errors are only printed.
     */
    override fun onError(error: QPOSService.Error?) {
        println(error)
        if (state.value == Connecting) {
            state.value = Error.FailedToConnectToDevice
        }
    }

    /**
     * Does nothing when no reader is present; otherwise it refreshes info without re-sending the
     * EMV update to a reader that is already Connected.
     */
    fun updateReaderInfo() {
        if (!qposService.isQposPresent) {
            return
        }

        this.onlyUpdateInfo = true
        qposService.getQposInfo()
    }

    /**
     * The bonding callbacks do nothing here.
     */
    override fun onBluetoothBondTimeout() {
    }

    override fun onBluetoothBonding() {
    }

    override fun onBluetoothBonded() {
    }

    override fun onBluetoothBondFailed() {
    }
    /**
     * Holds the last posId seen by device() on any instance.
     */
    companion object {
        var clipPosID: String? = null
    }

}
