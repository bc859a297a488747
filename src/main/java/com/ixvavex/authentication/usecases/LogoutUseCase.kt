package com.ixvavex.authentication.usecases

import com.ixvavex.authentication.data.repository.LogoutRepository
import com.ixvavex.common.models.RequestState

import kotlinx.coroutines.flow.Flow

/**
 * A use case for logging out.
 */
class LogoutUseCase(private val logoutRepository: LogoutRepository) {
    /**
     * Returns the repository's flow as is; error states pass straight through to
     * the caller.
     */
    suspend operator fun invoke(token: String): Flow<RequestState<Boolean>> {
        return logoutRepository.logout(token)
    }
}
