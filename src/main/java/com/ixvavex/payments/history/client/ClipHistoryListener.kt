/*
 * Nested single-method fun interfaces let callers pass each callback as a lambda; success
 * callbacks get a nullable result or none, and errors get a StatusCode.ClipError.
 */
package com.ixvavex.payments.history.client

import com.ixvavex.common.StatusCode
import com.ixvavex.payments.models.transaction.ClipTransaction

interface ClipHistoryListener {
    fun interface OnSearchSuccessListener {
        /**
         * Receives null when a successful search state carries no data.
         */
        fun onSearchSuccess(response: List<ClipTransaction>?)
    }

    fun interface OnDetailSuccessListener {
        fun onDetailSuccess(response: ClipTransaction?)
    }

    fun interface OnRefundSuccessListener {
        fun onRefundSuccess()
    }

    fun interface OnSendReceiptEmailSuccessListener {
        fun onSendReceiptEmailSuccess()
    }

    fun interface OnSendReceiptSMSSuccessListener {
        fun onSendReceiptSMSSuccess()
    }

    fun interface OnErrorListener {
        fun onError(error: StatusCode.ClipError)
    }
}
