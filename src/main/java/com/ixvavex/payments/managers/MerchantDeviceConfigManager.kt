/*
 * Fetches device transaction limits from the terminal server and persists them in
 * MerchantDeviceDB, which getSavedDeviceLimits later reads back. The request is asynchronous, so
 * saved values change only after its callback runs.
 */
package com.ixvavex.payments.managers

import com.ixvavex.network.ClipServer
import com.ixvavex.network.extensions.enqueue
import com.ixvavex.network.model.Result
import com.ixvavex.payments.services.PaymentService
import com.ixvavex.payments.storage.MerchantDeviceDB
import com.ixvavex.terminal.models.DeviceLimits

import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

object MerchantDeviceConfigManager: KoinComponent {

    private val server: ClipServer<PaymentService> by inject(named("clip-terminal-terminal-retrofit-server"))
    internal val merchantDeviceDB: MerchantDeviceDB by inject()

    fun refreshConfiguration() {
        server.endpoint.getDeviceLimits().enqueue { result: Result<DeviceLimits> ->
            when(result) {
                is Result.Success -> {
                    val limits: DeviceLimits? = result.value
                    merchantDeviceDB.apply {
                        // Missing fields fall back to 400 for both contactless limits and 0 for
                        // the contact CVM limit, the same values written on failure below.
                        ctlsTransactionLimit = limits?.ctlsTrxnLimit ?: 400f
                        cltsCvmLimit = limits?.ctlsCvmLimit ?: 400f
                        contactCvmLimit = limits?.qpsLimit ?: 0f
                    }
                }
                is Result.Failure -> {
                    merchantDeviceDB.apply {
                        ctlsTransactionLimit = 400f
                        cltsCvmLimit = 400f
                        contactCvmLimit = 0f
                    }
                }
            }
        }
    }

    /**
     * Builds limits from stored values only, without a network call; the last constructor argument
     * is always false.
     */
    fun getSavedDeviceLimits(): DeviceLimits =
        DeviceLimits(
            merchantDeviceDB.contactCvmLimit,
            merchantDeviceDB.ctlsTransactionLimit,
            merchantDeviceDB.cltsCvmLimit,
            false
        )


}
