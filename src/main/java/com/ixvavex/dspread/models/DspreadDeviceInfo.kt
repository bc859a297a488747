/*
 * Turns the string map a dspread reader reports into a DspreadDeviceInfo. A missing text entry
 * becomes "unknown" and a missing flag becomes false. The battery percentage text is parsed into a
 * fraction. The SDK version comes from QPOSService instead of the map. sleepModeTime is the only
 * mutable field and always starts as null.
 */
package com.ixvavex.dspread.models

import com.dspread.xpos.QPOSService
import java.math.BigDecimal
import java.util.Hashtable

/**
 * Holds information related to dspread terminal (reader).
 */
data class DspreadDeviceInfo(
    val hardwareVersion: String,
    val firmwareVersion: String,
    val bootloaderVersion: String,
    val sdkVersion: String,
    val SUB: String,
    val isSupportedTrack1: Boolean,
    val isSupportedTrack2: Boolean,
    val isSupportedTrack3: Boolean,
    val isUsbConnected: Boolean,
    val isCharging: Boolean,
    val isKeyboard: Boolean,
    val updateWorkKeyFlag: Boolean,
    val batteryPercentage: BigDecimal,
    val batteryLevel: String,
    var sleepModeTime: Int?,
) {
    companion object {

        /**
         * Returns null only when the map itself is null. Otherwise it always builds an object,
         * whatever keys are missing.
         */
        fun create(map: Hashtable<String, String>?): DspreadDeviceInfo? {
            if (map == null) return null

            val hardwareVersion =  map.get("hardwareVersion") ?: "unknown"
            val firmwareVersion =  map.get("firmwareVersion") ?: "unknown"
            val bootloaderVersion =  map.get("bootloaderVersion") ?: "unknown"
            val SUB =  map.get("SUB") ?: "unknown"
            // The match is exact and case-sensitive, so "TRUE", "1" or an absent key all give
            // false.
            val isSupportedTrack1 = map.get("isSupportedTrack1") == "true"
            val isSupportedTrack2 = map.get("isSupportedTrack2") == "true"
            val isSupportedTrack3 = map.get("isSupportedTrack3") == "true"
            val isUsbConnected =    map.get("isUsbConnected") == "true"
            val isCharging =        map.get("isCharging") == "true"
            val isKeyboard =        map.get("isKeyboard") == "true"
            val updateWorkKeyFlag = map.get("updateWorkKeyFlag") == "true"
            val batteryLevel =       map.get("batteryLevel") ?: "unknown"
            // Strips spaces and every "%" and then divides by 100. For example, " 85% " becomes
            // "85" and then 0.85, and a missing entry gives "0%" and then 0. Text that is not a
            // number after stripping makes the BigDecimal constructor throw NumberFormatException.
            val batteryPercentage: BigDecimal =  (map.get("batteryPercentage") ?: "0%").let {
                val inputBatteryLevel = it.trim().replace("%", "")
                BigDecimal(inputBatteryLevel).divide(BigDecimal.valueOf(100))
            }
            val sdkVersion = QPOSService.getSdkVersion()

            // The last argument sets sleepModeTime to null, because the map has no entry for it.
            return DspreadDeviceInfo(
                hardwareVersion,
                firmwareVersion,
                bootloaderVersion,
                sdkVersion,
                SUB,
                isSupportedTrack1,
                isSupportedTrack2,
                isSupportedTrack3,
                isUsbConnected,
                isCharging,
                isKeyboard,
                updateWorkKeyFlag,
                batteryPercentage,
                batteryLevel,
                null
            )
        }
    }
}
