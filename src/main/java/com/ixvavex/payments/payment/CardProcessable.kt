/*
 * Callbacks a card-reading flow raises while a card is presented: receipt of the card and its BIN,
 * application selection, EMV and NFC progress, requests for another tap or interface, and card or
 * reader errors.
 */
package com.ixvavex.payments.payment

import com.ixvavex.terminal.TerminalError

interface CardProcessable {
    fun onCardReceived(binNumber: String?)
    fun onApplicationSelected()
    fun onFinishCtlsRead()
    fun onCheckedCardAccepted()
    fun onCardError(error: TerminalError.Card)
    fun onReaderError(error: TerminalError.Reader)
    fun onApplicationsRequest(applications: List<String>)
    fun onRetrievingFullEmv()
    fun onEmvInitiated()
    fun onInsertCardRequired()
    fun onSecondTapRequired(needsConfirmation: Boolean = false)
    fun onNfcInitiated()
    fun onRequestAnotherInterface()
}
