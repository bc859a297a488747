/*
 * PaymentInfo kind; every companion preset and InternalPayment's default use CARD.
 */
package com.ixvavex.payments.models.payment.internal

enum class PaymentInfoType {
    CARD,
    TOP_UP
}
