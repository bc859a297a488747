/*
 * Contract for logging out with a token, emitting Boolean request states.
 */
package com.ixvavex.authentication.data.source

import com.ixvavex.common.models.RequestState
import kotlinx.coroutines.flow.Flow

interface LogoutDataSource {

    suspend fun logout(token: String): Flow<RequestState<Boolean>>
}
