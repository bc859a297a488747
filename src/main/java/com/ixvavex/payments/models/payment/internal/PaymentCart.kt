/*
 * Gson-mapped cart reference; paymentOrder is 1 unless another value is passed.
 */
package com.ixvavex.payments.models.payment.internal

import com.google.gson.annotations.SerializedName

class PaymentCart(
    @SerializedName("id") var cartId: String? = null,
    @SerializedName("payment_order") var paymentOrder: Int = 1
)
