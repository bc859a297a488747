/*
 * PaymentInfo capability; presets use ICC for EMV and SWIPE for swipes.
 */
package com.ixvavex.payments.models.payment.internal

enum class PaymentInfoCapability {
    NONE,
    ICC,
    SWIPE
}
