package com.ixvavex.payments.terminal

import androidx.lifecycle.LiveData
import com.ixvavex.payments.models.CardBin
import com.ixvavex.payments.models.Location
import com.ixvavex.payments.models.RestrictionType
import com.ixvavex.payments.models.payment.external.CVV
import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.payments.models.payment.external.Payment
import com.ixvavex.payments.models.payment.external.PaymentMethod
import com.ixvavex.payments.models.payment.external.PaymentTransaction
import com.ixvavex.payments.models.payment.external.Signature
import com.ixvavex.payments.models.payment.external.Tip
import com.ixvavex.payments.models.payment.internal.cards.KeyedCard
import com.ixvavex.terminal.reader.ConnectionState
import com.ixvavex.terminal.reader.ReaderConnectionState
import com.ixvavex.terminal.reader.ReaderType

interface TerminalApi<T: ConnectionState> {

    // to subscribe to the state of the terminal
    fun subscribeToTerminal(terminalUpdate: TerminalStateListener)
    /**
     * Pass the same listener instance given to subscribeToTerminal.
     */
    fun unsubscribeFromTerminal(terminalUpdate: TerminalStateListener)

    // to start managing core processes
    fun start(payment: Payment, location: Location)
    /**
     * Asynchronous; done reports whether a cancellation actually happened.
     */
    fun cancel(done: (cancelled: Boolean) -> Unit)
    /**
     * Null when no transaction is in progress.
     */
    fun currentTransaction(): PaymentTransaction?

    // to provide data to the terminal
    fun providePaymentMethod(method: PaymentMethod)
    /**
     * Takes a nullable card, so null is an accepted value here.
     */
    fun provideCard(card: KeyedCard)
    fun provideInstallment(installment: Installment)
    fun provideTip(tip: Tip)
    fun provideSignature(signature: Signature)
    fun provideCVV(cvv: CVV)
    /**
     * Lets the caller stop the CVV request instead of providing a value.
     */
    fun cancelGetCVV()
    /**
     * Index picks one of the card applications offered to the caller.
     */
    fun provideCardApplicationIndex(index: Int)
    /**
     * False tells the terminal not to go on with the current step.
     */
    fun provideContinue(shouldContinue: Boolean)

    // to obtain the current state of the terminal
    val currentState: TerminalState

    // to obtain the current reader
    val activeReader: ReaderType?

    // to set new CardBin restrictions
    fun setCardBinRestriction(restrictionType: RestrictionType, restrictionList: List<CardBin>)

    // to force reset transaction trackingId
    fun resetTrackingId()

    // to access the connection state of the reader
    val readerConnectionState: LiveData<ReaderConnectionState<T>>
}
