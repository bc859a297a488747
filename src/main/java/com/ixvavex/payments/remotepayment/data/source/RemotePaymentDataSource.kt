/*
 * Contract for the remote payment backend: two setters update the access token and user agent, and
 * four suspend calls create, search, fetch or cancel a request, each returning a Flow of
 * RequestState.
 */
package com.ixvavex.payments.remotepayment.data.source

import com.ixvavex.common.models.RequestState
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentDetailResponse
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentHistoryResponse
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentInfoResponse
import kotlinx.coroutines.flow.Flow
import java.math.BigDecimal

interface RemotePaymentDataSource {
    /**
     * The token is nullable and this setter does not suspend.
     */
    fun updateAccessToken(accessToken: String?)
    fun updateUserAgent(userAgent: String)
    suspend fun create(
        amount: BigDecimal,
        message: String,
        email: String
    ): Flow<RequestState<RemotePaymentInfoResponse>>

    suspend fun search(searchQuery: Map<String, String>): Flow<RequestState<RemotePaymentHistoryResponse>>
    suspend fun detail(requestCode: String): Flow<RequestState<RemotePaymentDetailResponse>>
    suspend fun cancel(requestCode: String): Flow<RequestState<RemotePaymentDetailResponse>>
}
