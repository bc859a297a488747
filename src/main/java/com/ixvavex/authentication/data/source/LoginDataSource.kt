/*
 * Contract for logging in: email and password in, a flow of RequestState wrapping the User out.
 */
package com.ixvavex.authentication.data.source

import com.ixvavex.authentication.domain.User
import com.ixvavex.common.models.RequestState
import kotlinx.coroutines.flow.Flow

interface LoginDataSource {

    suspend fun makeLogin(
        email: String,
        password: String
    ): Flow<RequestState<User>>

}
