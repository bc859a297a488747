/*
 * Contract that takes the current User and emits request states carrying a refreshed User.
 */
package com.ixvavex.authentication.data.source

import com.ixvavex.authentication.domain.User
import com.ixvavex.common.models.RequestState
import kotlinx.coroutines.flow.Flow

interface RefreshTokenDatSource {

    suspend fun refreshToken(
        user: User
    ): Flow<RequestState<User>>
}
