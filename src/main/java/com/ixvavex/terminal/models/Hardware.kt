/*
 * Reads hardware details from a string map once, at construction; SerializedName sets each
 * property's JSON key for Gson. Missing entries become empty strings, false or zero.
 */
package com.ixvavex.terminal.models

import com.google.gson.annotations.SerializedName

import java.util.Hashtable

class Hardware(map: Hashtable<String, String>) {

    init {
        println(map)
    }

    @SerializedName("uid")
    val uid = map.get("uid") ?: ""

    @SerializedName("emv_ksn")
    val emvKsn = map.get("emvKsn") ?: ""

    @SerializedName("pin_ksn")
    val pinKsn = map.get("pinKsn") ?: ""

    @SerializedName("track_ksn")
    val trackKsn = map.get("trackKsn") ?: ""

    /**
     * Always empty; it is not read from the map.
     */
    @SerializedName("sdk_version")
    val sdkVersion = ""

    @SerializedName("bootloader")
    val bootLoaderVersion = map.get("bootLoaderVersion") ?: map.get("bootloaderVersion") ?: ""

    @SerializedName("firmware")
    val firmwareVersion = map.get("firmwareVersion") ?: ""

    @SerializedName("version")
    val hardwareVersion = map.get("hardwareVersion") ?: ""

    // Missing value counts as 0, an unparseable one as 100
    @SerializedName("battery_percentage")
    val batteryPercentage = try {
        Integer.parseInt(map.get("batteryPercentage") ?: "0")
    } catch (e: Exception) {
        100
    }

    @SerializedName("is_charging")
    val isCharging = map.get("isCharging").equals("true", ignoreCase = true)

    @SerializedName("usb_connected")
    val usbConnected = map.get("isUsbConnected").equals("true", ignoreCase = true)

    @SerializedName("battery_level")
    val batteryLevel = try{
        // A non-numeric value throws and falls back to 0.0.
        map.get("batteryLevel")?.toDouble() ?: 0.0
    }catch (e: Exception){
        0.0
    }

    @SerializedName("empty_battery_percentage")
    val emptyBatteryPercentage = map.get("batteryPercentage").isNullOrEmpty()


    fun serialNumber(): String {
        // First 14 characters of pinKsn, or all of it if shorter.
        return pinKsn.take(14)
    }

    companion object
}
