/*
 * Callbacks a card reader drives during a payment, extending ReaderProcessor: payment info, a read
 * card with optional AID and BIN, or card, transaction and reader errors, each with its own
 * TerminalError subtype.
 */
package com.ixvavex.payments.processor

import com.ixvavex.payments.models.payment.internal.PaymentInfo
import com.ixvavex.payments.models.payment.internal.cards.Card
import com.ixvavex.terminal.TerminalError
import com.ixvavex.terminal.reader.ReaderProcessor

interface PaymentReaderProcessor : ReaderProcessor {
    fun onPaymentInfoReceived(paymentInfo: PaymentInfo)
    fun onCardReceived(card: Card, aidValue: String? = null, binNumber: String? = null)
    fun onCardError(error: TerminalError.Card)
    fun onTransactionError(error: TerminalError.Transaction)
    fun onReaderError(error: TerminalError.Reader)
}
