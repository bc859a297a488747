/*
 * Commands a card transaction: waiting for a card, starting contactless or chip flows, choosing an
 * application by index, passing online results, and cancelling or finishing.
 */
package com.ixvavex.terminal.reader

import com.ixvavex.terminal.models.ClipHardware

interface ReaderTransactor {
    fun startWaitingForCard()
    fun stopWaitingForCard()
    fun selectCardApplicationIndex(index: Int)
    fun startNfcTransaction()
    fun startEmvTransaction()
    fun cancelTransaction()
    fun processOnlineResult(result: String)
    val isChipInserted: Boolean
    /**
     * Returns null unless an implementation overrides it.
     */
    val hardware: ClipHardware? get() = null
    fun finishContactlessTransaction()
}
