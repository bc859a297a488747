/*
 * Defines payment kinds as a sealed Parcelable hierarchy. Its only subtype, Basic, passes its own
 * fields up to the shared base properties and adds a mutable tip.
 */
package com.ixvavex.payments.models.payment.external

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.math.BigDecimal

sealed class Payment(
    val amount: BigDecimal,
    val invoiceId: String?,
    val cartId: String? = null,
    val paymentOrder: Int = 1
) : Parcelable {

    @Parcelize
    data class Basic(
        val amountS: BigDecimal,
        val invoiceIdS: String?,
        val cartIdS: String? = null,
        val paymentOrderS: Int = 1,
        var tip: Tip? = null
    ) : Payment(amountS, invoiceIdS, cartIdS, paymentOrderS)

}

/**
 * The when is exhaustive over the sealed subtypes, so a new subtype stops this from compiling
 * until it gets a branch.
 */
fun Payment.getPaymentType(): PaymentType = when(this) {
    is Payment.Basic -> PaymentType.Basic
}

fun PaymentType.isBasicPayment(): Boolean = this == PaymentType.Basic
