/*
 * Carries the installment options of a payment response, overriding equals and hashCode so two
 * instances compare by array contents instead of array identity.
 */
package com.ixvavex.payments.services.responses

import com.ixvavex.payments.models.payment.external.Installment

/**
 * @suppress
 */
data class InstallmentTermsResponse(
    val terms: Array<Installment>?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as InstallmentTermsResponse

        if (terms != null) {
            if (other.terms == null) return false
            if (!terms.contentEquals(other.terms)) return false
        } else if (other.terms != null) return false

        return true
    }

    override fun hashCode(): Int {
        // Null terms hash to 0, matching equals, which treats null as equal only to null.
        return terms?.contentHashCode() ?: 0
    }
}
