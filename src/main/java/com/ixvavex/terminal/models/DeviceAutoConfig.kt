/*
 * Gson fills this single optional string field, leaving it null when absent.
 */
package com.ixvavex.terminal.models

import com.google.gson.annotations.SerializedName

data class DeviceAutoConfig(
    @SerializedName("auto_config_value") var autoConfigValue: String? = null
)
