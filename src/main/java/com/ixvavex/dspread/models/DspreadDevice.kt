package com.ixvavex.dspread.models

import com.ixvavex.common.JsonConvertable
import com.ixvavex.terminal.models.ClipHardware
import com.ixvavex.terminal.models.HardwareCapabilities
import com.ixvavex.terminal.models.Manufacturer

/**
 * Wraps one reader's key serial numbers, ids and optional status info; info may be null, so every
 * field read from it falls back to a default.
 */
data class DspreadDevice(
    val ksn: DspreadDeviceKSN,
    val ids: DspreadDeviceIds,
    val info: DspreadDeviceInfo?
) : JsonConvertable {

    val battery: Double
        get() {
            // Missing info or percentage reads as 0.0, so the device reports an empty battery
            // rather than failing.
            val batteryInt = info?.batteryPercentage?.toDouble() ?: 0.00
            return batteryInt
        }

    /**
     * Fields are passed crosswise: ksn takes emvKsn and emvKsn takes pinKsn.
     */
    fun hardware() = ClipHardware(
        serial = ksn.uid,
        ksn = ksn.emvKsn,
        emvKsn = ksn.pinKsn,
        trackKsn = ksn.trackKsn,
        bootloaderVersion = info?.bootloaderVersion ?: "",
        firmwareVersion = info?.firmwareVersion ?: "",
        hardwareVersion = info?.hardwareVersion ?: "",
        sdkVersion = info?.sdkVersion ?: "",
        charge = battery,
        charging = info?.isCharging ?: false,
        connected = info?.isUsbConnected ?: false,
        percentage = (battery * 100).toInt(),
        found = false,
        hardwareCapabilities = HardwareCapabilities(
            manufacturer = Manufacturer.DSPREAD,
            canPrint = true,
            canInjectKeys = false,
            canSyncTime = false
        ),
        posId = ids.posId
    )

    companion object {
        fun create(
            ksn: DspreadDeviceKSN?,
            ids: DspreadDeviceIds?,
            info: DspreadDeviceInfo?
        ): DspreadDevice? {
            // A device needs both ksn and ids; without either there is no device.
            val ksn = ksn ?: return null
            val ids = ids ?: return null
            return DspreadDevice(
                ksn = ksn,
                ids = ids,
                info = info
            )
        }
    }
}
