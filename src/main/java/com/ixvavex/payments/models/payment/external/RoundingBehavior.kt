/*
 * Chooses Tip.Percent rounding: RoundUp ceils to whole units, Exact rounds half-up to two
 * decimals.
 */
package com.ixvavex.payments.models.payment.external

enum class RoundingBehavior {
    RoundUp,
    Exact
}
