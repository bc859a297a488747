/*
 * Implements the device store on top of ClipPreferences, where every value is read, written or
 * removed under a string key. The last reader address uses one fixed key, and the carnet flag uses
 * a fixed prefix followed by the device id.
 */
package com.ixvavex.dspread.storage

import com.ixvavex.dspread.models.DspreadDevice
import com.ixvavex.storage.ClipPreferences

class DeviceLocalDataSource(private val clipPreferences: ClipPreferences): DeviceDataSource<DspreadDevice> {

    override fun getLastConnectedReaderAddress(): String? {
        // Passes null as the default value for the lookup.
        return clipPreferences.get(getLastConnectedReaderAddressKey(), null, String::class)
    }

    override fun saveLastConnectedReaderAddress(address: String) {
        clipPreferences.save(getLastConnectedReaderAddressKey(), address)
    }

    override fun clearLastConnectedReaderAddress() {
        clipPreferences.remove(getLastConnectedReaderAddressKey())
    }

    override fun saveDevice(address: String, device: DspreadDevice) {
        // The raw address is used directly as the preference key, with no prefix.
        clipPreferences.save(address, device)
    }

    override fun getDevice(address: String): DspreadDevice? =
        clipPreferences.get(address, null, DspreadDevice::class)

    override fun getLastConnectedReaderAddressKey(): String {
        return "DspreadConnectionStore.lastConnectedReaderAddressKey"
    }

    override fun getHasCarnetUpdateKey(): String {
        return "Dspread.hasCarnetUpdateKey"
    }

    override fun carnetKeysUpdated(deviceId: String): Boolean {
        // Writes true under the prefixed key and then reads it back, so the result is whatever the
        // store returns rather than a constant.
        clipPreferences.save(getHasCarnetUpdateKey() + deviceId, true)
        return hasCarnetKeyUpdate(deviceId)
    }

    override fun hasCarnetKeyUpdate(deviceId: String): Boolean =
        clipPreferences.get(getHasCarnetUpdateKey() + deviceId, false, Boolean::class) ?: false
}
