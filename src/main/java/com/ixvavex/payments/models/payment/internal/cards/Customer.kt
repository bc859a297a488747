/*
 * Pairs a customer's first and last names as non-null strings.
 */
package com.ixvavex.payments.models.payment.internal.cards

data class Customer(val firstName: String, val lastName: String)
