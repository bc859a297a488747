/*
 * Holds shared string constants, mostly snake_case field names, and one numeric limit in a single
 * object. Callers refer to each name through this object, so a spelling changes in one place. Some
 * constants share a value, and some similar-looking names map to different strings.
 */
package com.ixvavex.payments

object PaymentConstants {
    /**
     * Declared as a Double compile-time constant, so comparisons against it use floating-point
     * values.
     */
    const val REMOTE_PAYMENT_MAX_LIMIT: Double = 1500.0

    const val AMOUNT: String = "amount"
    /**
     * ID maps to payment_request_id rather than a bare id name.
     */
    const val ID: String = "payment_request_id"
    const val TOTAL: String = "total"
    const val TIP: String = "tip"
    const val CARD_BRAND: String = "card_brand"
    const val CARD_LAST4: String = "card_last_4"
    const val STATUS_CODE: String = "status_code"
    const val CASHIER: String = "cashier"
    const val MESSAGE: String = "message"
    const val STATUS: String = "status"
    /**
     * START and OFFSET further down both equal page_number, so either constant addresses the same
     * key.
     */
    const val START: String = "page_number"
    const val FROM: String = "from"
    const val TO: String = "to"
    const val CURRENT_PAGE: String = "current_page"
    const val TOTAL_ROWS: String = "total_items"
    /**
     * ITEMS_PER_PAGE is per_page while PER_PAGE is page_size; these are different keys and cannot
     * be swapped.
     */
    const val ITEMS_PER_PAGE: String = "per_page"
    const val PER_PAGE: String = "page_size"
    const val CREATED_BY: String = "created_by_user_id"
    const val CREATED_DATE: String = "created_at"
    const val CLOSED_DATE: String = "closed_at"
    const val CONSUMER_EMAIL: String = "consumer_email"
    const val REQUEST_STATUS: String = "payment_request_status"
    /**
     * DUE_DATE is spelled expires_at.
     */
    const val DUE_DATE: String = "expires_at"
    const val REQUEST_NUMBER: String = "request_number"
    const val WALLET_TYPE: String = "wallet_type"
    const val WALLET_SUB_TYPE: String = "wallet_sub_type"
    const val TIME_ZONE: String = "timezone"
    const val PAYMENT_REQUEST_CODE: String = "payment_request_code"
    const val LAST4: String = "last4"
    const val LINK: String = "payment_link"
    const val OFFSET: String = "page_number"
    const val TERM: String = "term"
    const val TRANSACTIONS: String = "transactions"
    const val E_COMMERCE_FILTER: String = "ecommerce"
    const val PAGE: String = "page"
    const val PAGINATION: String = "pagination"
    /**
     * PAYMENT_REQUESTS has the same value as TRANSACTIONS, so both names address one entry.
     */
    const val PAYMENT_REQUESTS: String = "transactions"
    const val DATE: String = "date"
    const val CUSTOMER_EMAIL: String = "customer_email"
    const val DATE_UTC: String = "date_utc"
    const val RECEIPT_NUMBER: String = "receipt_number"
    const val MERCH_INV_ID: String = "merch_inv_id"
    /**
     * RECEIPT_NO and RECEIPT_NUMBER are distinct keys, as are LAST4 and CARD_LAST4.
     */
    const val RECEIPT_NO: String = "receipt_no"
    const val TRANSACTION_ID: String = "transaction_id"
}
