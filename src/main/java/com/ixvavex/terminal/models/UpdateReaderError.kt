/*
 * Enumerates the outcomes of a failed reader update, each paired with a fixed integer code from 1
 * to 3.
 */
package com.ixvavex.terminal.models

enum class UpdateReaderError(val value: Int) {
    GENERIC_ERROR(1),
    NO_UPDATE_NEEDED(2),
    KEEP_DEVICE_CHARGING(3)
}
