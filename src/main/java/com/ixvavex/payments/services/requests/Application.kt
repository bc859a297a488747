/*
 * Describes the calling app for a request body, with invocation defaulting to "SDK" unless a value
 * is passed.
 */
package com.ixvavex.payments.services.requests

import com.google.gson.annotations.SerializedName

data class Application(
    @SerializedName("version")
    val version: String,
    @SerializedName("build_number")
    val buildNumber: String,
    @SerializedName("bundle_id")
    val bundleId: String,
    @SerializedName("invocation")
    val invocation: String = "SDK"
)
