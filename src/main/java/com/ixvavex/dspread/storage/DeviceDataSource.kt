/*
 * Declares storage for a reader device model keyed by address, the last connected reader's
 * address, and per-device flags that record that carnet keys were updated.
 */
package com.ixvavex.dspread.storage

interface DeviceDataSource<T> {
    fun getLastConnectedReaderAddress(): String?
    fun saveLastConnectedReaderAddress(address: String)
    fun clearLastConnectedReaderAddress()
    fun saveDevice(address: String, device: T)
    fun getDevice(address: String): T?

    fun getLastConnectedReaderAddressKey(): String
    fun getHasCarnetUpdateKey(): String

    fun carnetKeysUpdated(deviceId: String): Boolean
    fun hasCarnetKeyUpdate(deviceId: String): Boolean
}
