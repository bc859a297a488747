/*
 * Stores three transaction limits and a needs-update flag in ClipPreferences. Each getter falls
 * back to a default when the stored value is missing or null. Each setter writes the new value
 * straight back under its own key.
 */
package com.ixvavex.payments.storage

import com.ixvavex.storage.ClipPreferences
import com.ixvavex.storage.get

internal class MerchantDeviceDB(
    private val preferences: ClipPreferences
) {
    var cltsCvmLimit: Float
        get() = preferences.get(cltsCvmLimitKey, DEFAULT_LIMIT) ?: DEFAULT_LIMIT
        set(value) = preferences.save(cltsCvmLimitKey, value)

    var ctlsTransactionLimit: Float
        get() = preferences.get(ctlsTransactionLimitKey, DEFAULT_LIMIT) ?: DEFAULT_LIMIT
        set(value) = preferences.save(ctlsTransactionLimitKey, value)

    var contactCvmLimit: Float
        get() = preferences.get(contactCvmLimitKey, DEFAULT_LIMIT) ?: DEFAULT_LIMIT
        set(value) = preferences.save(contactCvmLimitKey, value)

    @get:JvmName("needsUpdate")
    var needsUpdate: Boolean
        get() = preferences.get(needsUpdateKey, false) ?: false
        set(value) = preferences.save(needsUpdateKey, value)

    /**
     * Saved values are reached only through these key strings, so renaming one makes earlier
     * values unreachable and reads fall back to defaults.
     */
    private val cltsCvmLimitKey get() = "clts_cvmLimit_key"
    private val ctlsTransactionLimitKey get() = "ctls_transactionLimit_key"
    private val contactCvmLimitKey get() = "contact_cvmLimit_key"
    private val needsUpdateKey get() = "needs_update_key"

    companion object {
        /**
         * A limit that was never saved reads as 400f.
         */
        const val DEFAULT_LIMIT = 400f
    }
}
