/*
 * Sealed singletons for the three update kinds, allowing exhaustive when-matching.
 */
package com.ixvavex.terminal.reader

sealed class UpdateType {
    object Config : UpdateType()
    object AidAndCapk : UpdateType()
    object Firmware : UpdateType()
}
