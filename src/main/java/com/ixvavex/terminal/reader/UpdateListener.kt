/*
 * Reports an update's success or failure per UpdateType; the failure's error defaults to null.
 */
package com.ixvavex.terminal.reader

import com.ixvavex.terminal.models.UpdateReaderError

interface UpdateListener {
    fun updateComplete(updateType: UpdateType)

    fun updateFailed(
        updateType: UpdateType,
        error: UpdateReaderError? = null
    )
}
