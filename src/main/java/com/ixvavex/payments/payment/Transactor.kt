/*
 * Runs a payment terminal transaction as a state machine. Public entry points (start, cancel and
 * the provide methods) and processor callbacks (the on methods) propose states through nextState;
 * TerminalStateManager accepts or rejects each one, and every accepted state triggers its
 * processor action in updateForStateChange. Errors from both sides go through terminalError, which
 * ignores, restarts the card wait, cancels or force-resets depending on the current state.
 * Subscriber callbacks are posted to a Handler and delivered through a WeakReference, so a
 * listener that has been collected receives nothing.
 */
package com.ixvavex.payments.payment

import android.os.Handler
import android.util.Log

import androidx.lifecycle.LiveData

import com.ixvavex.common.extensions.bgThread
import com.ixvavex.common.extensions.uiThread
import com.ixvavex.network.ClipServer
import com.ixvavex.payments.models.CancelType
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
import com.ixvavex.payments.models.payment.external.TransactionType
import com.ixvavex.payments.models.payment.external.getPaymentType
import com.ixvavex.payments.models.payment.internal.cards.KeyedCard
import com.ixvavex.payments.processor.Processable
import com.ixvavex.payments.services.PaymentService
import com.ixvavex.payments.services.responses.SubStatus
import com.ixvavex.payments.storage.TransactionDB
import com.ixvavex.payments.terminal.TerminalApi
import com.ixvavex.payments.terminal.TerminalState
import com.ixvavex.payments.terminal.TerminalStateListener
import com.ixvavex.payments.terminal.TerminalStateManager
import com.ixvavex.terminal.CancelTransactionReason
import com.ixvavex.terminal.ReaderErrorAction
import com.ixvavex.terminal.TerminalError
import com.ixvavex.terminal.models.DeviceLimits
import com.ixvavex.terminal.reader.ConnectionState
import com.ixvavex.terminal.reader.PinPadListener
import com.ixvavex.terminal.reader.ReaderConnectionState
import com.ixvavex.terminal.reader.ReaderType

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.qualifier.named

/**
 * Holds the single processor for its whole lifetime. The init block attaches this instance to it,
 * so the processor's callbacks land in the override methods below.
 */
abstract class Transactor<T : ConnectionState> constructor(internal val processor: Processable<T>): Transactable, TerminalApi<T>, KoinComponent {
    /**
     * Resolved from Koin under a named qualifier on first use. Mode NONE means the lazy
     * initialisation has no synchronisation.
     */
    private val server by lazy(LazyThreadSafetyMode.NONE) { get<ClipServer<PaymentService>>(named("clip-terminal-terminal-retrofit-server")) }
    private val transactionDb by lazy(LazyThreadSafetyMode.NONE) { get<TransactionDB>() }
    /**
     * Holds one subscriber at a time, weakly, so the caller must keep its own strong reference to
     * the listener.
     */
    private var terminalSubscriber = WeakReference<TerminalStateListener?>(null)
    private val terminalStateManager = TerminalStateManager()
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, and
     * every notification runs on that thread.
     */
    private val handler = Handler()
    override val readerConnectionState: LiveData<ReaderConnectionState<T>> = processor.readerConnectionState
    private var isNfc = false
    /**
     * These defaults apply until isQps copies the processor's own limits in. The 400 contactless
     * CVM limit is the threshold the QPS check compares against.
     */
    private var deviceLimits: DeviceLimits = DeviceLimits(qpsLimit = 0.00F, ctlsTrxnLimit = 400.00F, ctlsCvmLimit = 400.00F, needsUpdate = false)
    private var installments: Array<Installment>? = null
    override val currentState: TerminalState
        get() = terminalStateManager.currentState
    /**
     * Falls back to None when the LiveData has no value yet or reports no connection state. isQps
     * relies on this when it checks for BBPOS.
     */
    override val activeReader: ReaderType
        get() = readerConnectionState.value?.connectionState?.activeReader() ?: ReaderType.None
    /**
     * Attaches to the processor and watches the reader connection. observeForever is not tied to a
     * lifecycle and is never removed here. Whenever a device reports connected while the state is
     * WaitingForCard, the card wait is restarted.
     */
    private fun setupConnectionLogic() {
        processor.attachTransactable(this)
        readerConnectionState.observeForever { connectionState ->
            if(terminalStateManager.currentState == TerminalState.WaitingForCard) {
                if (connectionState?.hasConnectedDevice() == true) {
                    // The 1500 ms pause runs in bgThread, so the UI dispatcher is not blocked.
                    // startWaitingForCard is then called back on uiThread.
                    CoroutineScope(uiThread).launch {
                        withContext(bgThread) {
                            delay(1500L) // Pause before resuming the card wait
                        }
                        processor.startWaitingForCard()
                    }
                }
            }
        }
    }

    /**
     * Attaching and observing happen before reset, so the first Ready transition and its
     * notification already go through a wired-up processor.
     */
    init {
        setupConnectionLogic()
        reset()
    }
    override fun setCardBinRestriction(restrictionType: RestrictionType, restrictionList: List<CardBin>) {
        processor.setCardBinRestriction(restrictionType, restrictionList)
    }

    override fun resetTrackingId() {
        server.api.resetTrackingId()
    }
    /**
     * A forced reset always returns true, so only setPayment can stop the start. On success,
     * WaitingForCard starts the card wait via updateForStateChange, and the payment update is
     * posted afterwards. If setPayment returns false, nothing is notified.
     */
    override fun start(payment: Payment, location: Location) {
        if (reset(withError = true)) {
            if (processor.setPayment(payment, PaymentManagerFactory.getPaymentManager(payment.getPaymentType(), processor), location)) {
                nextState(TerminalState.WaitingForCard)
                notifyOfPaymentUpdate(processor.payment)
            }
        }
    }
    override fun cancel(done: (Boolean) -> Unit) {
        internalCancel(CancelTransactionReason.Internal.Other.User, done)
    }
    /**
     * Picks the cancel type from the current state. GetSignature gives AFTER_APPROVAL;
     * SelectCardApplication and WaitingForCard give BEFORE_APPROVAL; every other state gives
     * DURING_APPROVAL. The processor's callback then feeds Cancelled or ApprovedPaymentCancelled
     * into terminalError on uiThread, which resets and notifies unless the state is already Ready.
     */
    private fun internalCancel(reason: CancelTransactionReason, done: (Boolean) -> Unit = {},) {
        val cancelType = when (terminalStateManager.currentState) {
            is TerminalState.GetSignature -> CancelType.AFTER_APPROVAL
            is TerminalState.RetrievingEMV.SelectCardApplication -> CancelType.BEFORE_APPROVAL
            TerminalState.WaitingForCard -> CancelType.BEFORE_APPROVAL
            else -> CancelType.DURING_APPROVAL
        }
        processor.cancelPayment(cancelType, reason) { wasSent ->
            CoroutineScope(uiThread).launch {
                val type = when (cancelType) {
                    CancelType.AFTER_APPROVAL -> TerminalError.Payment.ApprovedPaymentCancelled
                    else -> TerminalError.Payment.Cancelled
                }
                terminalError(type)
                done(wasSent)
            }

        }
    }
    /**
     * Has two modes. withError forces the manager back, notifies, clears the payment and
     * installments, and always returns true. Without it, the payment is cleared only if moving to
     * Ready is accepted, and a rejected move also reports StateError through nextState. The
     * transaction DB is cleared in both modes.
     */
    internal fun reset(withError: Boolean = false): Boolean {
        if (withError) {
            terminalStateManager.reset()
            notifyOfCurrentState(terminalStateManager.currentState)
            processor.clearPayment()
            installments = null
            transactionDb.clear()
            return true
        }

        val reset = (nextState(TerminalState.Ready))
        if (reset) {
            processor.clearPayment()
            installments = null
        }

        transactionDb.clear()

        return reset
    }

    /**
     * The keyed card and CVV go only to the processor; no state change or notification happens
     * here.
     */
    override fun provideCard(card: KeyedCard) {
        processor.setCard(card)
    }

    override fun provideCVV(cvv: CVV) {
        processor.setCVV(cvv)
    }

    /**
     * The installment is stored first so the posted payment update already contains it.
     * ProvideTerm then makes updateForStateChange call processor.provideTerm.
     */
    override fun provideInstallment(installment: Installment) {
        processor.setInstallment(installment)
        notifyOfPaymentUpdate(processor.payment)
        nextState(TerminalState.ProvideTerm(installment))
    }
    /**
     * The tip is only echoed to the subscriber; it is not handed to the processor here.
     */
    override fun provideTip(tip: Tip) {
        notifyOfTipUpdate(tip)
    }

    /**
     * The signature needs the payment id assigned by the processor. If the id is null, the upload
     * is skipped and a generic payment error is raised. Otherwise PaymentFinished follows, and
     * updateForStateChange answers that with reset() toward Ready.
     */
    override fun provideSignature(signature: Signature) {
        val paymentId = processor.payment.paymentId

        if (paymentId == null) {
            terminalError(TerminalError.Payment.Other)
        } else {
            processor.uploadSignature(paymentId, signature)
            nextState(TerminalState.PaymentFinished(processor.payment))
        }
    }
    override fun providePaymentMethod(method: PaymentMethod) {
        processor.setPaymentMethod(method)
        notifyOfPaymentUpdate(processor.payment)
    }

    /**
     * Only valid in PendingContinue, which the Points-failure path in terminalError tries to
     * enter. Continuing switches the payment to Card and clears the full-EMV flag. A card needing
     * a PIN returns to WaitingForCard; any other card goes to CheckingLimit. Declining returns
     * toward Ready. Any other state raises StateError.
     */
    override fun provideContinue(shouldContinue: Boolean) {
        if (terminalStateManager.currentState == TerminalState.PendingContinue) {
            if (shouldContinue) {
                processor.setPaymentMethod(PaymentMethod.Card)
                processor.resetSentFullEmvResult()
                val nextState = if (processor.doesCardRequiresPin()) {
                    TerminalState.WaitingForCard
                } else {
                    TerminalState.CheckingLimit
                }
                nextState(nextState)
            } else {
                reset()
            }
        } else {
            terminalError(TerminalError.StateError)
        }
    }
    /**
     * The state moves before the index is sent, so the processor's follow-up callbacks arrive in
     * RetrievingEMV.Processing.
     */
    override fun provideCardApplicationIndex(index: Int) {
        nextState(TerminalState.RetrievingEMV.Processing)
        processor.selectCardApplicationIndex(index)
    }
    override fun cancelGetCVV() {
        nextState(TerminalState.WaitingForCard)
    }
    override fun currentTransaction(): PaymentTransaction {
        return  processor.payment
    }
    /**
     * A new subscription replaces any previous one. Unsubscribing clears the slot whatever
     * listener is passed.
     */
    override fun subscribeToTerminal(terminalUpdate: TerminalStateListener) {
        terminalSubscriber = WeakReference(terminalUpdate)
    }

    override fun unsubscribeFromTerminal(terminalUpdate: TerminalStateListener) {
        terminalSubscriber = WeakReference(null)
    }

    /**
     * The listener is read from the WeakReference when the post runs, not when it is queued. All
     * four notify helpers keep the posting order on the handler's looper.
     */
    private fun notifyOfCurrentState(state: TerminalState) {
        handler.post {
            terminalSubscriber.get()?.terminalState(state)
        }
    }

    private fun notifyOfError(error: TerminalError, subStatusMessage: SubStatus.SubStatusDetail? = null) {
        handler.post {
            terminalSubscriber.get()?.terminalError(error, subStatusMessage)
        }
    }
    private fun notifyOfPaymentUpdate(payment: PaymentTransaction) {
        handler.post {
            terminalSubscriber.get()?.terminalPaymentUpdated(payment)
        }
    }
    private fun notifyOfTipUpdate(tip: Tip) {
        handler.post {
            terminalSubscriber.get()?.terminalTipUpdated(tip)
        }
    }
    /**
     * TerminalStateManager alone decides whether a transition is legal. An accepted move notifies
     * and runs its side effect. A rejected move logs and sends StateError to terminalError, which
     * drops it if the state is Ready.
     */
    private fun nextState(proposedState: TerminalState): Boolean {
        return when (terminalStateManager.moveToState(proposedState)) {
            true -> {
                updateForStateChange()
                true
            }
            false -> {
                Log.e("Transactor", "Failed to transition from ${terminalStateManager.currentState} to $proposedState")
                terminalError(TerminalError.StateError)
                false
            }
        }
    }
    /**
     * Each listed state starts exactly one processor action; unlisted states only notify.
     * PaymentFinished chains into reset(), so a finished payment returns toward Ready right away.
     * GetSignature clears the transaction DB before the signature arrives.
     */
    private fun updateForStateChange() {
        notifyOfCurrentState(terminalStateManager.currentState)
        when (val state = terminalStateManager.currentState) {
            TerminalState.WaitingForCard -> {
                processor.startWaitingForCard()
            }
            TerminalState.RetrievingEMV.Starting -> {
                processor.startEmvTransaction()
            }
            TerminalState.RetrievingNFC.Starting -> {
                processor.startNfcTransaction()
            }
            is TerminalState.CheckCardRestrictions -> {
                processor.checkCardRestrictions(state.binNumber)
            }
            TerminalState.CheckingLimit -> {
                processor.checkLimit()
            }
            is TerminalState.ProvideTerm -> {
                processor.provideTerm(state.installment)
            }
            TerminalState.ProcessingPayment.Processing -> {
                processor.startPayment()
            }
            is TerminalState.PaymentFinished -> {
                reset()
            }
            is TerminalState.GetSignature -> {
                processor.signatureReached()
                transactionDb.clear()
            }
            else -> { /* Do Nothing */ }
        }
    }
    // Handle errors from other components
    internal fun terminalError(error: TerminalError, subStatusMessage: SubStatus.SubStatusDetail? = null) {
        // In Ready there is no transaction to end, so only ZeroAmount and Location errors act here
        // (forced reset plus notify). Every other error is silently dropped in Ready, StateError
        // included.
        if (terminalStateManager.currentState == TerminalState.Ready) {
            when (error) {
                is TerminalError.Payment.ZeroAmount, is TerminalError.Location -> {
                    reset(withError = true)
                    notifyOfError(error, subStatusMessage)
                }
                else -> {
                    // ignore
                }
            }
        } else {
            when (error) {
                is TerminalError.Reader -> {
                    if (terminalStateManager.currentState == TerminalState.WaitingForCard) {
                        when (error) {
                            is TerminalError.Card.Timeout, TerminalError.Card.Interrupted -> {
                                reset(withError = true)
                            }
                            is TerminalError.Card.MissingTrackInformation,
                            TerminalError.Card.ProcessAsChip, TerminalError.Card.NotChipCard,
                            TerminalError.Card.CardMisparsed -> {
                                processor.startWaitingForCard()
                            }
                            else -> {
                                // Do nothing
                            }
                        }
                        // Inside WaitingForCard, this notification is sent whichever inner branch
                        // ran, including the branch that does nothing.
                        notifyOfError(error, subStatusMessage)
                    } else {
                        when (error) {
                            is TerminalError.Card.Interrupted, TerminalError.Card.Timeout -> {
                                // Cancelling before the forced reset lets the processor report
                                // why. Its callback later sends a cancel error back into
                                // terminalError.
                                internalCancel(if (error == TerminalError.Card.Interrupted) CancelTransactionReason.Internal.Card.EMVInterrupted else CancelTransactionReason.Internal.Card.EMVTimeout)
                                reset(withError = true)
                                notifyOfError(error, subStatusMessage)
                            }
                            else -> {
                                // Do Nothing
                            }
                        }
                    }
                }
                is TerminalError.Card -> {
                    // What a card error does depends on how far the read has got. During the card
                    // or PIN wait, some errors end the transaction and others are deferred to
                    // stopWaitingForCard.
                    when (terminalStateManager.currentState) {
                        TerminalState.WaitingForPin, TerminalState.WaitingForCard -> {
                            when (error) {
                                is TerminalError.Card.Timeout, TerminalError.Card.Interrupted, TerminalError.Card.InfoError, TerminalError.Card.CardDeclined -> {
                                    reset(withError = true)
                                    notifyOfError(error, subStatusMessage)
                                }
                                is TerminalError.Card.MissingTrackInformation, TerminalError.Card.ProcessAsChip,
                                TerminalError.Card.NotChipCard, TerminalError.Card.CardMisparsed, TerminalError.Card.MultipleCards -> {
                                    // These card read problems reset and notify through
                                    // stopWaitingForCard, which does this on uiThread rather than
                                    // inline.
                                    stopWaitingForCard(error, subStatusMessage)
                                }
                                else -> {
                                    // Do Nothing
                                }
                            }
                        }
                        is TerminalState.CheckCardRestrictions -> {
                            // Only CardNotAccepted matters during the BIN restriction check. The
                            // processor's card wait is stopped afterwards on bgThread, after the
                            // reset and notification have been issued.
                            when (error) {
                                TerminalError.Card.CardNotAccepted -> {
                                    reset(withError = true)
                                    notifyOfError(error, subStatusMessage)
                                    CoroutineScope(bgThread).launch {
                                        processor.stopWaitingForCard()
                                    }
                                }
                                else -> {
                                    // Do Nothing
                                }
                            }
                        }
                        // While EMV is starting, only NotChipCard ends the attempt.
                        TerminalState.RetrievingEMV.Starting -> {
                            when (error) {
                                TerminalError.Card.NotChipCard -> stopWaitingForCard(error, subStatusMessage)
                                else -> {
                                    // Do Nothing
                                }
                            }
                        }
                        else -> {
                            when (error) {
                                is TerminalError.Card.Interrupted, TerminalError.Card.Timeout -> {
                                    // Outside the wait, restriction and EMV-start states, an
                                    // interrupted or timed-out card cancels with a matching reason
                                    // before the forced reset.
                                    internalCancel(if (error == TerminalError.Card.Interrupted) CancelTransactionReason.Internal.Card.EMVInterrupted else CancelTransactionReason.Internal.Card.EMVTimeout)
                                    reset(withError = true)
                                    notifyOfError(error, subStatusMessage)
                                }
                                else -> {
                                    // Do Nothing
                                }
                            }
                        }
                    }
                }
                // Cancellations arriving from internalCancel's callback land here and finish the
                // teardown.
                TerminalError.Payment.ApprovedPaymentCancelled, TerminalError.Payment.Cancelled -> {
                    reset(withError = true)
                    notifyOfError(error, subStatusMessage)
                }
                TerminalError.LimitCheck.Contactless -> {
                    // Keep transaction flowing and notify the UI
                    notifyOfError(error, subStatusMessage)
                }
                else -> {
                    // Points failures pass through PendingContinue so the user can choose to
                    // continue by card. A forced reset follows only if that transition fails,
                    // and the subscriber gets the generic Points error instead of the original
                    // one.
                    if (processor.payment.paymentMethod == PaymentMethod.Points) {
                        val isPending = nextState(TerminalState.PendingContinue)
                        // The card wait stops whether or not PendingContinue was accepted.
                        processor.stopWaitingForCard()
                        if (!isPending) reset(withError = true)
                        notifyOfError(TerminalError.Payment.Points, subStatusMessage)
                    } else {
                        // Every remaining error in a non-Ready state is fatal: the card wait
                        // stops, the state is forced back, and the original error is reported.
                        processor.stopWaitingForCard()
                        reset(withError = true)
                        notifyOfError(error, subStatusMessage)
                    }
                }
            }
        }
    }

    override fun checkEligibility() {
        nextState(TerminalState.CheckingLimit)
    }
    /**
     * An empty installment array skips the term choice and goes straight to CheckingLimit.
     */
    override fun onEligibilityConfirmed(installments: Array<Installment>) {
        if (installments.isNotEmpty()) {
            nextState(TerminalState.GetInstallments(installments))
        } else {
            nextState(TerminalState.CheckingLimit)
        }
    }

    /**
     * A pin pad listener selects on-screen PIN entry; null means the PIN is entered on the reader.
     */
    override fun waitingForPin(pinPadListener: PinPadListener?) {
        if (pinPadListener != null) {
            nextState(TerminalState.PinOnGlass(pinPadListener))
        } else {
            nextState(TerminalState.WaitingForPin)
        }
    }

    override fun onLocationError(error: TerminalError.Location) {
        terminalError(error)
    }

    /**
     * Passing the limit check is the only path here into ProcessingPayment.Processing, which calls
     * processor.startPayment.
     */
    override fun onLimitCheckSuccess() {
        nextState(TerminalState.ProcessingPayment.Processing)
    }

    override fun onTransactionIdGenerationFailed(error: TerminalError.TransactionIdGeneration) {
        terminalError(error)
    }

    override fun onInitializedError(error: TerminalError.InitializedError) {
        terminalError(error)
    }

    override fun onLimitCheckFailed(error: TerminalError.LimitCheck) {
        terminalError(error)
    }

    override fun onPollingPayment() {
        nextState(TerminalState.ProcessingPayment.Polling)
    }

    /**
     * After the update is posted, the transaction finishes without a signature for EMV with PIN or
     * for a QPS contactless payment. All other payments wait for a signature. For example, a
     * swiped payment goes to GetSignature, because isQps uses a zero limit for swipes.
     */
    override fun onPaymentSuccess() {
        val payment = processor.payment
        notifyOfPaymentUpdate(payment)

        when {
            payment.requiresPin && payment.transactionType is TransactionType.EMV -> {
                nextState(TerminalState.PaymentFinished(payment))
            }
            isQps() -> {
                nextState(TerminalState.PaymentFinished(payment))
            }
            else -> {
                nextState(TerminalState.GetSignature(payment))
            }
        }
    }
    /**
     * Tells whether a contactless payment is under the no-signature amount. With the default 400
     * limit, an NFCEmv payment of 300 plus a 50 tip gives 350 < 400, so it returns true; 380 plus
     * 30 gives 410, so it returns false. A BBPOS reader always returns false. Non-NFC types
     * compare against 0, so a non-negative total never qualifies.
     */
    private fun isQps(): Boolean {
        processor.AID
        val payment = processor.payment
        val isNfc = payment.transactionType is TransactionType.NFCEmv || payment.transactionType is TransactionType.NFCSwipe
        // When the processor supplies limits, they replace the stored ones and stay in place for
        // later payments.
        processor.deviceLimits?.let {
            deviceLimits = it
        }
        if (activeReader == ReaderType.BBPOS) return false
        // Only contactless reads use the CVM limit; other types compare against zero
        val nfcTapValue: Float = when (payment.transactionType) {
            is TransactionType.NFCEmv, is TransactionType.NFCSwipe -> deviceLimits.ctlsCvmLimit ?: 0F
            else -> 0F
        }
        // isNfc here is the local value from the transaction type, not the field set by
        // onNfcInitiated.
        return payment.amount + payment.tipAmount < nfcTapValue.toBigDecimal() && isNfc
    }
    override fun onPaymentFailed(error: TerminalError.Payment, subStatusMessage: SubStatus.SubStatusDetail?) {
        terminalError(error, subStatusMessage)
    }

    override fun onCardError(error: TerminalError.Card) {
        terminalError(error)
    }

    /**
     * Reader errors reported here do not pass through terminalError. Timeout cancels; Error runs
     * the action the reader error carries and then notifies only if it asks to. Every other reader
     * error is ignored.
     */
    override fun onReaderError(error: TerminalError.Reader) {
        when(error) {
            TerminalError.Reader.Timeout -> {
                internalCancel(CancelTransactionReason.Internal.Reader.ReaderTimedOut)
            }
            is TerminalError.Reader.Error -> {
                when (val action = error.readerError.action) {
                    is ReaderErrorAction.Cancel -> internalCancel(action.withReason)
                    is ReaderErrorAction.Reset -> reset(action.withError)
                }
                // Notification goes straight to the subscriber, after the cancel or reset has been
                // requested.
                if (error.readerError.shouldNotifyOfError) {
                    notifyOfError(error)
                }
            }
            else -> {}
        }
    }

    override fun onTransactionError(error: TerminalError.Transaction) {
        terminalError(error)
    }

    /**
     * The BIN may be null. It is carried in the state and passed to
     * processor.checkCardRestrictions by updateForStateChange.
     */
    override fun onCardReceived(binNumber: String?) {
        nextState(TerminalState.CheckCardRestrictions(binNumber))
    }

    override fun onFinishCtlsRead() {
        nextState(TerminalState.FinishCtlsReading)
    }

    override fun onEmvInitiated() {
        nextState(TerminalState.RetrievingEMV.Starting)
    }

    /**
     * The flag is set before the transition so it is in place whether or not the move is accepted.
     */
    override fun onNfcInitiated() {
        this.isNfc = true
        nextState(TerminalState.RetrievingNFC.Starting)
    }

    override fun onSecondTapRequired(needsConfirmation: Boolean) {
        nextState(TerminalState.NeedSecondTap(needsConfirmation))
    }

    override fun onInsertCardRequired() {
        nextState(TerminalState.InsertCard)
    }

    override fun onRequestAnotherInterface() {
        nextState(TerminalState.EmvSwitchInterface)
    }

    override fun onApplicationsRequest(applications: List<String>) {
        nextState(TerminalState.RetrievingEMV.SelectCardApplication(applications))
    }

    override fun onApplicationSelected() {
        nextState(TerminalState.RetrievingEMV.Processing)
    }

    override fun onRetrievingFullEmv() {
        nextState(TerminalState.ProcessingPayment.RetrievingFullEmv)
    }

    override fun onAttemptReconnection() {
        nextState(TerminalState.ProcessingPayment.AttemptReconnection)
    }

    /**
     * An accepted card goes on to the limit check, the same step that follows an empty installment
     * list.
     */
    override fun onCheckedCardAccepted() {
        nextState(TerminalState.CheckingLimit)
    }

    /**
     * Does not call processor.stopWaitingForCard. It only posts a forced reset and the error
     * notification to a uiThread coroutine, so both run after the current error handling returns.
     */
    private fun stopWaitingForCard(error: TerminalError, subStatusMessage: SubStatus.SubStatusDetail?) {
        CoroutineScope(uiThread).launch {
            reset(withError = true)
            notifyOfError(error, subStatusMessage)
        }
    }
}
