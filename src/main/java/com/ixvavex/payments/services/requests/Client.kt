/*
 * Groups device, optional hardware and application details into one object serialized under the
 * annotated keys.
 */
package com.ixvavex.payments.services.requests

import com.google.gson.annotations.SerializedName
import com.ixvavex.terminal.models.ClipHardware

data class Client(
    @SerializedName("device")
    val device: Device,
    @SerializedName("hardware")
    val hardware: ClipHardware?,
    @SerializedName("application")
    val application: Application
)
