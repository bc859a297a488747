package com.ixvavex.authentication.usecases

import com.ixvavex.authentication.data.repository.LoginRepository
import com.ixvavex.authentication.domain.User
import com.ixvavex.common.models.RequestState

import kotlinx.coroutines.flow.Flow

/**
 * A use case for logging in.
 */
class LoginUseCase(private val loginRepository: LoginRepository) {
    /**
     * Forwards the repository's flow unchanged; any failure state comes from
     * LoginRepository, and this class adds no handling of its own.
     */
    suspend operator fun invoke(email: String, password: String): Flow<RequestState<User?>> {
        return loginRepository.makeLogin(email, password)
    }
}
