/*
 * Gson fills these nullable fields from snake_case keys and leaves absent ones null; only qpsLimit
 * can be reassigned.
 */
package com.ixvavex.terminal.models

import com.google.gson.annotations.SerializedName

data class DeviceLimits(
        @SerializedName("qps_limit") var qpsLimit: Float?,
        @SerializedName("ctls_trxn_limit") val ctlsTrxnLimit: Float?,
        @SerializedName("ctls_cvm_limit") val ctlsCvmLimit: Float?,
        @SerializedName("needs_update") val needsUpdate: Boolean?
)
