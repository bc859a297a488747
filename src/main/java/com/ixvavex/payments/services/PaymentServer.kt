package com.ixvavex.payments.services

import com.ixvavex.network.ClipServer
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Server used by the Payments SDK.
 * @property mainURL to be used by the server.
 */
internal class PaymentServer(mainURL: String, private val converters: List<Converter.Factory>, private val isDebug: Boolean) :
    ClipServer<PaymentService>(PaymentService::class.java, mainURL) {
    /**
     * Adds the supplied converter factories before main builds the instance, since Retrofit picks
     * converters in the order they were added.
     */
    override fun build(): Retrofit =
        api.apply {
            addConverters(this@PaymentServer.converters)
        }.main(isDebug)
}
