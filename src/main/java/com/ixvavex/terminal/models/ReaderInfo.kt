/*
 * Holds a snapshot of a reader's status and derives from its type and serial number whether it is
 * a second-version DSpread reader.
 */
package com.ixvavex.terminal.models

import com.ixvavex.terminal.reader.ReaderType

data class ReaderInfo(
    val type: ReaderType,
    val battery: Double,
    val firmware: String,
    val serialNumber: String,
    val isCharging: Boolean,
    var sleepModeTime: Int? = null
) {
    /**
     * True only when both checks pass, e.g. a DSpread reader with serial "45123" qualifies while
     * serial "46123" does not.
     */
    val isDspreadReaderV2: Boolean get() =
        type == ReaderType.DSpread && serialNumber.startsWith(PREFIX_CLIP_STANDARD_READER_V2)

    companion object {
        const val PREFIX_CLIP_STANDARD_READER_V2 = "45"
    }
}
