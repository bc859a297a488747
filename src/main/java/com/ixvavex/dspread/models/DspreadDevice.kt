/*
 * Gathers a Dspread reader's key serial numbers, identifiers and optional status info into one
 * model, and maps it to the terminal layer's ClipHardware and ReaderInfo types. create lets a
 * device exist only when KSN and ids are present. hardware() and toReaderInfo() therefore read ksn
 * and ids directly. Every value drawn from info falls back to an empty string, false, 0 or null
 * when info is absent.
 */
package com.ixvavex.dspread.models

import com.ixvavex.common.JsonConvertable
import com.ixvavex.terminal.models.ClipHardware
import com.ixvavex.terminal.models.HardwareCapabilities
import com.ixvavex.terminal.models.Manufacturer
import com.ixvavex.terminal.models.ReaderInfo
import com.ixvavex.terminal.reader.ReaderType

data class DspreadDevice(
    val ksn: DspreadDeviceKSN,
    val ids: DspreadDeviceIds,
    val info: DspreadDeviceInfo?
) : JsonConvertable {

    /**
     * Gives 0.0 both when info is null and when it has no battery percentage, so an unknown level
     * reads the same as an empty battery.
     */
    val battery: Double
        get() {
            return info?.batteryPercentage?.toDouble() ?: 0.00
        }

    /**
     * Capabilities are fixed for every Dspread device: PIN entry is on, and the printer and
     * barcode scanner are off. The serial number comes from posId.
     */
    fun hardware() = ClipHardware(
        uid = ksn.uid,
        emvKsn = ksn.emvKsn,
        pinKsn = ksn.pinKsn,
        trackKsn = ksn.trackKsn,
        bootLoaderVersion = info?.bootloaderVersion ?: "",
        firmwareVersion = info?.firmwareVersion ?: "",
        hardwareVersion = info?.hardwareVersion ?: "",
        sdkVersion = info?.sdkVersion ?: "",
        batteryLevel = battery,
        isCharging = info?.isCharging ?: false,
        usbConnected = info?.isUsbConnected ?: false,
        batteryPercentage = (battery * 100).toInt(),
        emptyBatteryPercentage = false,
        capabilities = HardwareCapabilities(
            manufacturer = Manufacturer.DSPREAD,
            pin = true,
            printer = false,
            barcodeScanner = false
        ),
        serialNumber = ids.posId
    )

    companion object {
        // Returns null if ksn or ids is null; only info may be missing, and the device then uses
        // the fallback status values.
        fun create(
            ksn: DspreadDeviceKSN?,
            ids: DspreadDeviceIds?,
            info: DspreadDeviceInfo?
        ): DspreadDevice? {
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

/**
 * Declared on a nullable receiver, so a call on a missing device yields null instead of throwing.
 * Firmware is read through hardware(), which gives an empty string when info is absent.
 */
fun DspreadDevice?.toReaderInfo(): ReaderInfo? {
    if (this == null) return null
    val dType = ReaderType.DSpread
    return ReaderInfo(
        `type` = dType, battery = info?.batteryPercentage?.toDouble() ?: 0.0,
        firmware = this.hardware().firmwareVersion,
        serialNumber = this.ids.posId,
        isCharging = info?.isCharging ?: false,
        sleepModeTime = info?.sleepModeTime
    )
}
