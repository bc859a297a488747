package com.ixvavex.dspread.models

import com.ixvavex.terminal.models.ReaderInfo
import com.ixvavex.terminal.reader.ReaderType

fun DspreadDevice?.toReaderInfo(): ReaderInfo? {
    if (this == null) return null
    val dType = ReaderType.DSpread
    // A missing info gives a battery level of 0.0 and not charging. The firmware version is read
    // from hardware() instead of info.
    return ReaderInfo(
        `type` = dType, batteryLevel = info?.batteryPercentage?.toDouble() ?: 0.0,
        firmwareVersion = this.hardware().firmwareVersion,
        serialNumber = this.ids.posId,
        isCharging = info?.isCharging ?: false,
        sleepModeTime = info?.sleepModeTime
    )
}
