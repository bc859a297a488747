package com.ixvavex.payments.models.payment.internal

/**
 * Each code is a three-digit ISO 4217 numeric currency code, kept as a string.
 */
enum class CurrencyCode(val code: String) {
    US("840"),
    MX("484");

    /**
     * The currency code zero-padded.
     */
    val zeroPaddedCode = "0$code"
}
