/*
 * Builds a DspreadDeviceKSN from a reader's string map. It returns null if the map is null or if
 * any of the four keys is absent, so it never produces a partly filled object.
 */
package com.ixvavex.dspread.models

import java.util.Hashtable

/**
 * Holds information related to dspread terminal KSNs
 */
data class DspreadDeviceKSN(
    val uid: String,
    val trackKsn: String,
    val pinKsn: String,
    val emvKsn: String,
) {

    companion object {
        fun create(map: Hashtable<String, String>?): DspreadDeviceKSN? {
            if (map == null) return null
            val uid = map.get("uid") ?: return null
            val trackKsn = map.get("trackKsn") ?: return null
            val pinKsn = map.get("pinKsn") ?: return null
            val emvKsn = map.get("emvKsn") ?: return null
            return DspreadDeviceKSN(uid, trackKsn, pinKsn, emvKsn)
        }
    }
}
