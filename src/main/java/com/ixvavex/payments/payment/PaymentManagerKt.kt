/*
 * Lets Java call isBasicManager statically on PaymentManagerKt.
 */
@file:JvmName("PaymentManagerKt")

package com.ixvavex.payments.payment

fun PaymentManager.isBasicManager() = this is BasicPaymentManager
