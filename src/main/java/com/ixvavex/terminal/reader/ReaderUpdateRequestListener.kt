/*
 * Single-method callback that is handed the UpdateType a reader needs.
 */
package com.ixvavex.terminal.reader

interface ReaderUpdateRequestListener {
  fun needsUpdates(updateType: UpdateType)
}
