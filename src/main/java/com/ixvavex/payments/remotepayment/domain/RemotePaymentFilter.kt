/*
 * Search filters for remote payments; code gives each status its number, and ALL gives null.
 */
package com.ixvavex.payments.remotepayment.domain

enum class RemotePaymentFilter {
    ALL, PENDING, COMPLETED, CANCELLED, OVERDUE;

    val code: Int? get() = when (this) {
        ALL -> null
        PENDING -> 0
        COMPLETED -> 1
        CANCELLED -> 2
        OVERDUE -> 3
    }
}
