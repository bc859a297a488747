/*
 * Payload for logout, holding only the token string as jwttoken.
 */
package com.ixvavex.authentication.domain.request

data class LogoutRequest(val jwttoken:String)
