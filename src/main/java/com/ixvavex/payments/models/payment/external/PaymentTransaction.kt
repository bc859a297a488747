/*
 * Immutable record of one payment: its three amounts, location, how the card was read, tip,
 * installment, method, PIN flag and identifiers.
 */
package com.ixvavex.payments.models.payment.external

import com.ixvavex.payments.models.Location
import java.math.BigDecimal

/**
 * As a data class, equals, hashCode and copy cover all fifteen fields.
 */
data class PaymentTransaction(
    val totalAmount: BigDecimal,
    val amount: BigDecimal,
    val tipAmount: BigDecimal,
    val location: Location,
    val transactionType: TransactionType?,
    val cartId: String?,
    val paymentOrder: Int,
    val tip: Tip?,
    val installment: Installment?,
    val invoiceId: String?,
    val paymentId: String?,
    val transactionId: String?,
    val paymentMethod: PaymentMethod,
    val receiptId: String?,
    val requiresPin: Boolean
)
