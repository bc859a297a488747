/*
 * Describes the phone for a request body: the caller supplies identifiers and network details,
 * while the name, OS version and model fields default from android.os.Build.
 */
package com.ixvavex.payments.services.requests

import android.os.Build
import com.google.gson.annotations.SerializedName

/**
 * Defaults are read at construction, so name and modelName both hold Build.MODEL; kernel and
 * carrier have no annotation and are keyed by Gson's field naming.
 */
class Device(
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("vendor_id")
    val vendorId: String,
    val kernel: String,
    val carrier: String?,
    @SerializedName("wifi_name")
    val wifiName: String?,
    @SerializedName("connection_type")
    val connectionType: String,
    @SerializedName("signal_strength")
    val signalStrength: String,
    @SerializedName("name")
    val name: String = Build.MODEL,
    @SerializedName("os")
    val os: String = "Android",
    @SerializedName("version")
    val version: String = Build.VERSION.RELEASE,
    @SerializedName("model_number")
    val modelNumber: String =Build.DISPLAY,
    @SerializedName("model_name")
    val modelName: String =Build.MODEL
)
