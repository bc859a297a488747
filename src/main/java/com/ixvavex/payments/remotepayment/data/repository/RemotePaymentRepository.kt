/*
 * Thin repository over RemotePaymentDataSource: each suspend method passes its arguments unchanged
 * to the matching data source call and returns that call's Flow of RequestState, adding no
 * caching, mapping or error handling.
 */
package com.ixvavex.payments.remotepayment.data.repository

import com.ixvavex.common.models.RequestState
import com.ixvavex.payments.remotepayment.data.source.RemotePaymentDataSource
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentDetailResponse
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentHistoryResponse
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentInfoResponse
import kotlinx.coroutines.flow.Flow
import java.math.BigDecimal

class RemotePaymentRepository(private val dataSource: RemotePaymentDataSource) {

    suspend fun create(
        amount: BigDecimal,
        message: String,
        email: String
    ): Flow<RequestState<RemotePaymentInfoResponse>> {
        // The amount stays a BigDecimal the whole way, so no rounding happens here.
        return dataSource.create(amount, message, email)
    }

    /**
     * Maps built by SearchParamsRequest fit this parameter directly.
     */
    suspend fun search(searchQuery: Map<String, String>): Flow<RequestState<RemotePaymentHistoryResponse>> {
        return dataSource.search(searchQuery)
    }

    suspend fun detail(requestCode: String): Flow<RequestState<RemotePaymentDetailResponse>> {
        return dataSource.detail(requestCode)
    }

    suspend fun cancel(requestCode: String): Flow<RequestState<RemotePaymentDetailResponse>> {
        return dataSource.cancel(requestCode)
    }
}
