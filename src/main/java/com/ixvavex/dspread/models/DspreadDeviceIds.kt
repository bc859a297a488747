/*
 * Holds the identifiers read from a Dspread reader's keyed string table, built through create.
 */
package com.ixvavex.dspread.models

import java.util.Hashtable

data class DspreadDeviceIds(
    val posId: String,
    val psamId: String,
    val merchantId: String?,
    val vendorCode: String?,
    val deviceNumber: String?
) {

    companion object {
        /**
         * Returns null when the map is null or lacks posId or psamId. merchantId, vendorCode and
         * deviceNumber stay null when their keys are absent, and any other keys are ignored.
         */
        fun create(map: Hashtable<String, String>?): DspreadDeviceIds? {
            val map = map ?: return null
            val posId = map["posId"] ?: return null
            val psamId = map["psamId"] ?: return null
            val merchantId = map["merchantId"]
            val vendorCode = map["vendorCode"]
            val deviceNumber = map["deviceNumber"]

            return DspreadDeviceIds(
                posId = posId,
                psamId = psamId,
                merchantId = merchantId,
                vendorCode = vendorCode,
                deviceNumber = deviceNumber
            )
        }
    }
}
