/*
 * Receives the callbacks of a card payment: the reader reports EMV and contactless progress,
 * application choices, PIN needs and results here, and reads the amount to charge.
 */
package com.ixvavex.terminal.reader

import java.math.BigDecimal

interface ReaderProcessor {
    val paymentAmount: BigDecimal
    fun startTransactionFlow()
    fun onEmvInitiated()
    fun onNfcInitiated()
    fun onApplicationsRequested(applications: List<String>)
    fun onInsertCardRequired()
    /**
     * Defaults to no confirmation, so callers may omit the flag.
     */
    fun onSecondTapRequired(needsConfirmation: Boolean = false)
    fun onRequestAnotherInterface()
    fun onEmvAbbreviatedResultReceived(result: String)
    fun doesCardRequiresPin(): Boolean
    /**
     * The listener defaults to null, so callers without a PIN pad may omit it.
     */
    fun onCardRequiresPin(pinPadListener: PinPadListener? = null)
    fun onApplicationSelected()
    fun onEmvFullResultReceived(result: String)
    fun onContactlessPaymentSuccess()
    fun onContactlessLimitReached()
    fun onCompleteCtlsRead()
    fun panFromTlv(tlv: String): String?
}
