/*
 * Serializable receipt request, either a first send for a payment, which may lack a receipt ID, or
 * a resend by receipt number. Both kinds carry the amount and a basic-payment flag.
 */
package com.ixvavex.paymentui.views.receipt

import java.io.Serializable
import java.math.BigDecimal

sealed class ReceiptType : Serializable {
    data class Send(val paymentId: String,
                    val amount: BigDecimal,
                    val receiptId: String?,
                    val isBasicPayment: Boolean)
        : ReceiptType()

    data class Resend(val receiptNumber: String,
                      val amount: BigDecimal,
                      val isBasicPayment: Boolean)
        : ReceiptType()
}
internal fun ReceiptType.Send.getSendReceiptId(): String? {
            return this.receiptId
        }

internal fun ReceiptType.Resend.getResendReceiptId(): String {
            return this.receiptNumber
        }

/**
 * The when covers both subclasses, so it needs no else branch; the result is null only for a Send
 * whose receiptId is null.
 */
internal fun ReceiptType.getReceiptId(): String? {
            return when (this) {
                is ReceiptType.Send -> this.getSendReceiptId()
                is ReceiptType.Resend -> this.getResendReceiptId()
            }
        }
