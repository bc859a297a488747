/*
 * One cart line; totalPrice is stored as given, not computed here.
 */
package com.ixvavex.payments.models.payment.internal

import java.math.BigDecimal

data class OrderItem(
    val productName: String,
    val price: BigDecimal,
    val quantity: Int,
    val totalPrice: BigDecimal
)
