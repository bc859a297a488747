/*
 * Forwards a logout token to the injected LogoutDataSource and returns its Boolean request-state
 * flow unchanged, with no checks here.
 */
package com.ixvavex.authentication.data.repository

import com.ixvavex.authentication.data.source.LogoutDataSource
import com.ixvavex.common.models.RequestState
import kotlinx.coroutines.flow.Flow

class LogoutRepository(private val logoutDataSource: LogoutDataSource) {

    suspend fun logout(token:String):Flow<RequestState<Boolean>>{
      return logoutDataSource.logout(token)
    }
}
