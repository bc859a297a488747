/*
 * Shared access point for the jobs: it supplies the payment service and converts payments to and
 * from JSON with Gson. The server endpoint is resolved through Koin on first use. Each of these
 * can be overridden by a private mock hook, which takes precedence whenever it is non-null.
 */
package com.ixvavex.payments.jobs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.ixvavex.network.ClipServer
import com.ixvavex.payments.models.payment.internal.cards.SwipeCard
import com.ixvavex.payments.services.PaymentService
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

object JobServices: KoinComponent {

    private val server: ClipServer<PaymentService> by inject(named("clip-terminal-terminal-retrofit-server"))

    /**
     * A factory rather than an instance, so each access to paymentService invokes it again.
     */
    private var mockPaymentService: (() -> PaymentService)? = null
    /**
     * When non-null, deserialize delegates to it and skips Gson entirely.
     */
    private var mockDeserializer: MockDeserializer? = null

    // Mock service if one is set, otherwise the server endpoint
    internal val paymentService: PaymentService
        get() = run {
            mockPaymentService?.invoke() ?: server.endpoint
        }

    /**
     * Built on the first serialize or deserialize call and then reused.
     */
    private val gson: Gson by lazy {
        val gsonBuilder = GsonBuilder()
        // Lets Gson create SwipeCard through SwipeCardInstanceCreator before filling in its fields
        // from JSON.
        gsonBuilder.registerTypeAdapter(SwipeCard::class.java, SwipeCardInstanceCreator())
        gsonBuilder.create()
    }

    fun serialize(item: Any): String {
        return gson.toJson(item)
    }

    fun<T> deserialize(json: String, clazz: Class<T>): T? {
        // The property is read into a local, so the null check decides which path is taken.
        val deserializer = mockDeserializer
        return if (deserializer != null) {
            mockDeserializer?.deserialize(json, clazz)
        } else {
            gson.fromJson(json, clazz)
        }
    }

    interface MockDeserializer {
        fun<T> deserialize(json: String, clazz: Class<T>): T?
    }
}
