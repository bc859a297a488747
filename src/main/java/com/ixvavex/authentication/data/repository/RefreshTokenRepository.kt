/*
 * Hands a User to the injected RefreshTokenDatSource and returns the resulting flow of request
 * states for a refreshed User without altering it.
 */
package com.ixvavex.authentication.data.repository

import com.ixvavex.authentication.data.source.RefreshTokenDatSource
import com.ixvavex.authentication.domain.User
import com.ixvavex.common.models.RequestState
import kotlinx.coroutines.flow.Flow

class RefreshTokenRepository(private val refreshTokenDatSource: RefreshTokenDatSource) {

    suspend fun refreshToken (user : User) : Flow<RequestState<User>> {
        return refreshTokenDatSource.refreshToken(user)
    }
}
