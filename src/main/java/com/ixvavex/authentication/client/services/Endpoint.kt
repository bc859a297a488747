/*
 * Declares the Retrofit calls for login, logout and token refresh, each a POST with a body that
 * returns an unexecuted Call.
 */
package com.ixvavex.authentication.client.services

import com.ixvavex.authentication.domain.request.LoginCredentialsRequest
import com.ixvavex.authentication.domain.request.LogoutRequest
import com.ixvavex.authentication.domain.request.RefreshBody
import com.ixvavex.authentication.domain.response.LoginResponse
import com.ixvavex.authentication.domain.response.RefreshResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface Endpoint {

    /**
     * All three methods repeat this vendor Accept header, so a version change must be made in
     * each.
     */
    @Headers("Accept: application/vnd.com.ixvavex.v2+json")
    @POST("/api/login")
    fun login(@Body loginRequest: LoginCredentialsRequest): Call<LoginResponse>

    @Headers("Accept: application/vnd.com.ixvavex.v2+json")
    @POST("/api/logout")
    fun logout(@Body logoutRequest: LogoutRequest): Call<Void>

    @Headers("Accept: application/vnd.com.ixvavex.v2+json")
    @POST("/api/refresh")
    fun refresh(@Body refreshRequest: RefreshBody): Call<RefreshResponse>
}
