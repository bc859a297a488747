/*
 * Holds shared extra keys, request codes and payment amount bounds for the payment UI. The request
 * codes 100 to 103 are distinct, so permission, settings, location and session results can be told
 * apart.
 */
package com.ixvavex.paymentui

import java.math.BigDecimal

class PaymentUIConstants {
    companion object {
        const val PAYMENT_OBJECT_KEY = "clip_payment_object_key"
        const val REMOTE_PAYMENT_AMOUNT_KEY = "clip_remote_payment_amount_key"
        const val SETTINGS_LOGIN_ENABLED = "settings_login_enabled"
        const val SETTINGS_LOGOUT_ENABLED = "settings_logout_enabled"
        const val IS_BASIC_PAYMENT_KEY = "clip_is_basic_payment"
        const val TRANSACTION_KEY = "clip_transaction_key"
        const val RECEIPT_TYPE_KEY = "clip_receipt_type_key"
        const val REQUEST_CODE_CLIP_PERMISSIONS = 100
        const val REQUEST_CODE_CLIP_SETTINGS_PERMISSIONS = 101
        const val REQUEST_CODE_LOCATION = 102
        const val REQUEST_CODE_SESSION = 103
        /**
         * toBigDecimal on a Double goes through its string form, so this is exactly 999999.99
         * rather than its binary expansion. The minimum, 0.01, is built the same way.
         */
        val CLIP_MAX_AMOUNT: BigDecimal = 999999.99.toBigDecimal()
        val CLIP_MIN_AMOUNT: BigDecimal = 0.01.toBigDecimal()
    }
}
