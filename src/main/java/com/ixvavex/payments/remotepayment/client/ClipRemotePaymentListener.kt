/*
 * Groups the single-method callbacks for remote payment requests: create, search, detail and
 * cancel each have a success listener, and one shared error listener takes a StatusCode.ClipError.
 */
package com.ixvavex.payments.remotepayment.client

import com.ixvavex.common.StatusCode
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentDetailResponse
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentHistoryResponse
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentInfoResponse

interface ClipRemotePaymentListener {
    fun interface OnCreateSuccessListener {
        fun onCreateSuccess(response: RemotePaymentInfoResponse)
    }

    fun interface OnSearchSuccessListener {
        fun onSearchSuccess(response: RemotePaymentHistoryResponse)
    }

    fun interface OnDetailSuccessListener {
        fun onDetailSuccess(response: RemotePaymentDetailResponse)
    }

    /**
     * Cancel success carries the same RemotePaymentDetailResponse as detail, and as fun interfaces
     * both can be given as Kotlin lambdas.
     */
    fun interface OnCancelSuccessListener {
        fun onCancelSuccess(response: RemotePaymentDetailResponse)
    }

    fun interface OnErrorListener {
        fun onError(error: StatusCode.ClipError)
    }
}
