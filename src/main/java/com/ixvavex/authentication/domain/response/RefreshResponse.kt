/*
 * Refresh response model whose nullable token is read from the JSON key token through Gson.
 */
package com.ixvavex.authentication.domain.response

import com.google.gson.annotations.SerializedName
import com.ixvavex.common.JsonConvertable

data class RefreshResponse(
    @SerializedName("token")
    val token: String?
) : JsonConvertable {
    override fun toJSON(): String {
        return super.toJSON()
    }
}
