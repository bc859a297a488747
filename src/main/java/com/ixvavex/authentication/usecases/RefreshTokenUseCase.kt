package com.ixvavex.authentication.usecases

import com.ixvavex.authentication.data.repository.RefreshTokenRepository
import com.ixvavex.authentication.domain.User
import com.ixvavex.common.models.RequestState

import kotlinx.coroutines.flow.Flow

/**
 * A use case for refreshing the user's access token.
 */
class RefreshTokenUseCase(private val refreshTokenRepository: RefreshTokenRepository) {
    /**
     * Takes the whole User rather than a token string; it is handed to the repository
     * untouched, and so is whatever it returns.
     */
    suspend operator fun invoke(user: User): Flow<RequestState<User?>> {
        return refreshTokenRepository.refreshToken(user)
    }
}
