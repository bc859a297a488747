/*
 * Login response model; Gson maps the JSON key access_token to authToken, and both fields stay
 * null when absent.
 */
package com.ixvavex.authentication.domain.response

import com.google.gson.annotations.SerializedName
import com.ixvavex.common.JsonConvertable

data class LoginResponse(
    @SerializedName("access_token")
    val authToken: String?,
    val country: String?
) : JsonConvertable {
    override fun toJSON(): String {
        return super.toJSON()
    }
}
