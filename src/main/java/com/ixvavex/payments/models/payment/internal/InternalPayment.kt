/*
 * Mutable payment record that Gson maps to and from JSON. @SerializedName supplies the snake_case
 * keys, and unannotated fields keep their own names. Every field starts null except paymentInfo,
 * tipAmount and amount.
 */
package com.ixvavex.payments.models.payment.internal

import com.google.gson.annotations.SerializedName
import com.ixvavex.common.extensions.bigDecimal
import com.ixvavex.terminal.models.HardwareCapabilities
import java.math.BigDecimal

class InternalPayment {
    var latitude: String? = null
    var longitude: String? = null

    @SerializedName("transaction_id")
    var transactionId: String? = null

    @SerializedName("hardware_capabilities")
    var hardwareCapabilities: HardwareCapabilities? = null

    @SerializedName("item_info")
    var itemInfo: String? = null

    @SerializedName("payment_info")
    var paymentInfo = PaymentInfo(PaymentInfoType.CARD, PaymentInfoSubtype.KEYED, PaymentInfoCapability.NONE)

    /**
     * Fully qualified because this package declares its own, different Card class.
     */
    @SerializedName("credit_card")
    var creditCard: com.ixvavex.payments.models.payment.internal.cards.Card? = null

    @SerializedName("cart")
    var cart: PaymentCart? = null

    @SerializedName("wallet_user_id")
    var walletUserId: String? = null

    @SerializedName("pan_profile_id")
    var panProfileId: String? = null

    @SerializedName("pan_token_id")
    var cardToken: String? = null

    @SerializedName("merch_inv_id")
    var invoiceNumber: String? = null

    @SerializedName("tip")
    var tipAmount: BigDecimal = 0.0.bigDecimal

    @SerializedName("ts")
    var timestamp: String? = null

    var amount: BigDecimal = 0.0.bigDecimal

    var term: String? = null
}
