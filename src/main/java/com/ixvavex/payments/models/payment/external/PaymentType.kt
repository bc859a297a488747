/*
 * Two-value enum of payment kinds, Basic and Empty, without behavior.
 */
package com.ixvavex.payments.models.payment.external

enum class PaymentType {
    Basic,
    Empty
}
