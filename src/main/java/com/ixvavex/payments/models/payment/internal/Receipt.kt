/*
 * Holds the values a payment receipt shows as an immutable data class, with the business nullable
 * and the total and creation date required.
 */
package com.ixvavex.payments.models.payment.internal

import android.graphics.Bitmap
import com.ixvavex.payments.models.payment.external.Installment
import java.math.BigDecimal

/**
 * Every field after createdDate defaults to null, so callers pass only what a receipt has.
 */
data class Receipt(
    val business: BusinessInformation?,
    val totalAmount: BigDecimal,
    val createdDate: String,
    val receiptNumber: String? = null,
    val subtotalAmount: BigDecimal? = null,
    val tipAmount: BigDecimal? = null,
    val cashier: String? = null,
    val installment: Installment? = null,
    val invoiceNumber: String? = null,
    val card: Card? = null,
    val signature: Bitmap? = null,
    val items: List<OrderItem>? = null
)
