/*
 * Immutable value holding a business name and address parts, each nullable.
 */
package com.ixvavex.payments.models.payment.internal

data class BusinessInformation(
    val name: String?,
    val street: String?,
    val streetNumber: String?,
    val zipCode: String?,
    val colony: String?,
    val municipality: String?,
    val state: String?
)
