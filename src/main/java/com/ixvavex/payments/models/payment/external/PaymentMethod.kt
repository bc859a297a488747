/*
 * Lists the ways a payment can be funded: by card or by points.
 */
package com.ixvavex.payments.models.payment.external

enum class PaymentMethod {
    Card, Points
}
