/*
 * Returns a persistent vendor id. If the stored value is missing or empty, a random UUID is
 * generated and saved, and later reads return that same id.
 */
package com.ixvavex.payments.storage

import com.ixvavex.storage.ClipPreferences
import com.ixvavex.storage.get
import java.util.UUID

internal class VendorDB(private val preferences: ClipPreferences) {
    val vendorId: String get() {
        var currentId: String? = preferences.get(vendorIdKey, null)
        if (currentId.isNullOrEmpty()) {
            currentId = UUID.randomUUID().toString()
            preferences.save(vendorIdKey, currentId)
        }
        return currentId
    }

    private val vendorIdKey get() = "clip-vendor-id-key"
}
