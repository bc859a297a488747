/*
 * Holds hardware identifiers, version strings, and battery and connection state as immutable,
 * non-null values, with equals, hashCode and copy generated by the data class.
 */
package com.ixvavex.terminal.models

data class ClipHardware(
        val uid: String, val emvKsn: String,
        val pinKsn: String, val trackKsn: String, val bootLoaderVersion: String,
        val firmwareVersion: String, val hardwareVersion: String,
        val sdkVersion: String, val batteryLevel: Double,
        val isCharging: Boolean, val usbConnected: Boolean,
        val batteryPercentage: Int, val emptyBatteryPercentage: Boolean,
        val capabilities: HardwareCapabilities, val serialNumber: String
)
