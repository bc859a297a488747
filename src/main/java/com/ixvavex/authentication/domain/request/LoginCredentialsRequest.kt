/*
 * Login request payload; latitude and longitude are optional and default to null.
 */
package com.ixvavex.authentication.domain.request

data class LoginCredentialsRequest(
    val email: String,
    val password: String,
    val latitude :String? =null ,
    val longitude :String?= null
)
