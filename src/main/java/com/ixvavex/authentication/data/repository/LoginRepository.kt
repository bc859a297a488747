/*
 * Passes an email and password straight to the injected LoginDataSource and returns its flow of
 * request states unchanged, with no validation or caching.
 */
package com.ixvavex.authentication.data.repository

import com.ixvavex.authentication.data.source.LoginDataSource
import com.ixvavex.authentication.domain.User
import com.ixvavex.common.models.RequestState
import kotlinx.coroutines.flow.Flow

class LoginRepository (private val loginDataSource: LoginDataSource) {

    suspend fun makeLogin(email : String, password : String) : Flow<RequestState<User>> {
        return loginDataSource.makeLogin(email,password)
    }
}
