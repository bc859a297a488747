/*
 * Builds a request body from a client, an internal payment and a location, copying what it needs
 * once at construction.
 */
package com.ixvavex.payments.services.requests

import com.google.gson.annotations.SerializedName
import com.ixvavex.payments.models.Location
import com.ixvavex.payments.models.payment.internal.InternalPayment
import com.ixvavex.payments.models.payment.internal.PaymentInfo
import java.math.BigDecimal
import java.util.TimeZone

internal class LimitRequest(client: Client, payment: InternalPayment, location: Location) {
    /**
     * Property initializers run before init, rounding half up to cents: 10.005 becomes 10.01,
     * 10.004 becomes 10.00.
     */
    @SerializedName("amount")
    val amount: BigDecimal = payment.amount.setScale(2, BigDecimal.ROUND_HALF_UP)

    @SerializedName("tip")
    val tipAmount: BigDecimal = payment.tipAmount.setScale(2, BigDecimal.ROUND_HALF_UP)

    @SerializedName("client")
    val client: Client

    @SerializedName("timezone")
    val timezone: String

    @SerializedName("geo")
    val geo: LimitLocation

    @SerializedName("payment_info")
    val paymentInfo: PaymentInfo?

    @SerializedName("wallet_user_id")
    val walletUserId: String?

    @SerializedName("pan_profile_id")
    val panProfileId: String?

    class LimitLocation(
        val latitude: String,
        val longitude: String
    )

    init {
        this.client = client
        // The JVM default zone is read once here, so a later zone change is not reflected in this
        // request.
        val tz = TimeZone.getDefault()
        timezone = tz.id
        // Coordinates are sent as their toString text rather than as numbers.
        geo = LimitLocation(
            latitude = location.latitude.toString(),
            longitude = location.longitude.toString()
        )
        // These come straight from the payment and, per the declared types, may be null.
        paymentInfo = payment.paymentInfo
        walletUserId = payment.walletUserId
        panProfileId = payment.panProfileId
    }
}
