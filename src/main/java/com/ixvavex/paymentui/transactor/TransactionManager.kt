/*
 * Drives one card-payment screen: UI requests and terminal callbacks become AmountDueAction
 * values, and consume runs each through transform (forwards to Clip or rewrites), onAction
 * (listener side effects) and reduce (new AmountDueState). Each result is posted to
 * amountDueState, whose observer turns it into a single listener call for an error or a terminal
 * state. state and basicPayment are lateinit and only setUpPaymentState assigns them, so
 * initialize, startPayment or startPaymentWithTips must run before any action is consumed.
 * Payments start through launchPayment, which is gated by isTransacting and by canTransact after a
 * fixed delay.
 */
package com.ixvavex.paymentui.transactor

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ixvavex.common.StatusCode
import com.ixvavex.common.extensions.bgThread
import com.ixvavex.common.extensions.uiThread
import com.ixvavex.payments.history.client.ClipHistory
import com.ixvavex.payments.history.client.ClipHistoryListener
import com.ixvavex.payments.models.Location
import com.ixvavex.payments.models.Transaction
import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.payments.models.payment.external.Payment
import com.ixvavex.payments.models.payment.external.PaymentMethod
import com.ixvavex.payments.models.payment.external.PaymentTransaction
import com.ixvavex.payments.models.payment.external.Tip
import com.ixvavex.payments.models.payment.external.getPaymentType
import com.ixvavex.payments.models.payment.external.isBasicPayment
import com.ixvavex.payments.models.transaction.ClipTransaction
import com.ixvavex.payments.services.responses.SubStatus
import com.ixvavex.payments.terminal.TerminalState
import com.ixvavex.payments.terminal.TerminalStateListener
import com.ixvavex.paymentui.Clip
import com.ixvavex.paymentui.models.ClipPayment
import com.ixvavex.terminal.TerminalError
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.KoinComponent

/**
 * The listener is nullable and every notification uses a safe call, so with a null listener the
 * state still advances but nothing is reported.
 */
internal class TransactionManager(private val listener: TransactionListener?) : TransactionImpl,
    TerminalStateListener, KoinComponent {

    /**
     * Written only with postValue, so its value can lag behind state, and two posts made before
     * the main thread runs deliver only the later value to the observer.
     */
    var amountDueState = MutableLiveData<AmountDueState>()
    /**
     * Holds the action returned by onAction in the latest consume; reading it before the first
     * consume throws.
     */
    lateinit var currentAction: AmountDueAction
    /**
     * The working state that reduce copies from; unlike amountDueState.value it changes as soon as
     * consume reduces.
     */
    private lateinit var state: AmountDueState
    /**
     * Holds the state as it was just before the latest reduce.
     */
    private var previousState: AmountDueState? = null
    /**
     * The transaction handed to showSignature: set to null for non-points signatures and taken
     * from state.transaction on GetSignature.
     */
    private var transaction: Transaction? = null
    private val errorHandler = AmountDueErrorHandler()
    private lateinit var basicPayment: Payment
    /**
     * Recomputed at the start of every onAction from state.initialPayment, then passed to
     * showSignature and onPaymentFinished.
     */
    private var isBasicPayment = false

    /**
     * The last ClipPayment given to setUpPaymentState; TryAgain rebuilds the state from it.
     */
    private var tempClipPayment = ClipPayment.Builder().build()
    /**
     * Set by launchPayment and startPaymentWithTips; TryAgain and SetTip relaunch only when it is
     * non-null.
     */
    private var tempLocation: Location? = null
    /**
     * Set by launchPayment, so further launches are ignored until clearTransaction, TryAgain or
     * SetTip resets it.
     */
    private var isTransacting = false
    /**
     * Read after the launch delay; cancelTransaction clears it and each accepted launch sets it
     * back to true.
     */
    private var canTransact = true

    /**
     * Each call registers another observer, so calling it twice would send every notification
     * twice.
     */
    fun initialize(lifecycleOwner: LifecycleOwner) {
        setUpPaymentState(tempClipPayment, null)
        addStateWatcher(lifecycleOwner)
    }

    /**
     * Replaces the whole state, dropping any stored error, terminal state, payment method or
     * paymentTransaction. It does not post, so observers see the reset only on the next consume.
     */
    private fun setUpPaymentState(payment: ClipPayment, tips: Tip?) {
        tempClipPayment = payment

        basicPayment = Payment.Basic(
            tempClipPayment.amount,
            tempClipPayment.customTransactionId,
            tip = tips
        )

        state = AmountDueState(
            initialPayment = basicPayment,
            paymentTransaction = null,
            transaction = null,
            terminalState = TerminalState.Ready,
            paymentMethod = PaymentMethod.Card,
            previousPaymentMethod = PaymentMethod.Points,
            error = null,
            subStatusDetail = null
        )
    }

    /**
     * Adds a watcher to the state, when the state updates it will call [notifyError] if the state has an error,
     * otherwise [notifyStatusChange]
     */
    private fun addStateWatcher(lifecycleOwner: LifecycleOwner) {
        // An error takes precedence: reduce keeps the error through UpdateTerminalState, so
        // terminal-state changes are not reported until ClearError removes it.
        amountDueState.observe(lifecycleOwner) {
            if (it.error != null) {
                notifyError(it.error, it.subStatusDetail)
            } else {
                notifyStatusChange(it.terminalState)
            }
        }
    }

    /**
     * Allows a new payment to be launched
     */
    fun clearTransaction() {
        // Only lifts the isTransacting guard; it neither cancels a pending launch nor touches the
        // state.
        isTransacting = false
    }

    fun isWaitingForCard(): Boolean {
        // Reads the posted value, which can trail the latest reduced state.
        return amountDueState.value?.terminalState == TerminalState.WaitingForCard
    }

    private fun notifyStatusChange(terminalState: TerminalState?) {
        // Ready, Reader and other unlisted states reach else and notify nothing.
        when (terminalState) {
            is TerminalState.WaitingForCard -> {
                listener?.onWaitingForCard()
            }
            is TerminalState.WaitingForPin -> {
                listener?.onWaitingForPIN()
            }
            is TerminalState.PinOnGlass -> {
                // The PIN is entered on the reader, nothing to notify
            }
            is TerminalState.RetrievingNFC.SelectCardApplication -> {
                listener?.onSelectCardApplications(
                    terminalState.applications
                )
            }
            is TerminalState.RetrievingEMV -> {
                when (terminalState) {
                    is TerminalState.RetrievingEMV.Starting -> {
                        listener?.onProcessing()
                    }
                    is TerminalState.RetrievingEMV.SelectCardApplication -> {
                        listener?.onSelectCardApplications(terminalState.applications)
                    }
                    is TerminalState.RetrievingEMV.Processing -> {
                        listener?.onProcessing()
                    }
                }
            }
            is TerminalState.ProvideTerm,
            TerminalState.RetrievingEMV.Starting,
            TerminalState.RetrievingEMV.Processing,
            TerminalState.RetrievingNFC.Starting,
            TerminalState.RetrievingNFC.Processing,
            is TerminalState.CheckEligibility -> {
                listener?.onProcessing()
            }
            is TerminalState.GetInstallments -> {
                listener?.onSelectInstallments(terminalState.installments)
            }
            is TerminalState.CheckingLimit -> {
                listener?.onProcessing()
            }
            is TerminalState.ProcessingPayment -> {
                when (state.terminalState) {
                    TerminalState.ProcessingPayment.Polling -> {
                        listener?.onProcessingPolling()
                    }
                    TerminalState.ProcessingPayment.AttemptReconnection -> {
                        listener?.onProcessingAttemptReconnection()
                    }
                    else -> {
                        listener?.onProcessingPayment()
                    }
                }
            }
            is TerminalState.PaymentFinished -> {
                // isBasicPayment is the value computed by the onAction of the latest consume.
                listener?.onPaymentFinished(
                    terminalState.payment,
                    terminalState.payment.invoiceId,
                    isBasicPayment
                )
            }
            else -> {}
        }
    }

    /**
     * Calls the corresponding listener method depending on [error]
     */
    private fun notifyError(error: TerminalError?, subStatusDetail: SubStatus.SubStatusDetail?) {
        // Converted once and passed with whichever status code the error maps to.
        val subStatusMessage = transformSubStatus(subStatusDetail)

        // Subtypes with no branch here, such as TransactionIdGeneration, and unlisted nested
        // subtypes reach an else and notify nothing.
        when (error) {
            is TerminalError.LimitCheck -> {
                when (error) {
                    // Failed is matched by equality, the other limit-check errors by type.
                    TerminalError.LimitCheck.Failed -> {
                        listener?.onError(StatusCode.LimitCheck.LIMIT_EXCEEDED, subStatusMessage)
                    }
                    is TerminalError.LimitCheck.Request -> {
                        listener?.onError(StatusCode.LimitCheck.LIMIT_CHECK_REQUEST_FAILED, subStatusMessage)
                    }
                    is TerminalError.LimitCheck.ZeroAmount -> {
                        listener?.onError(StatusCode.LimitCheck.ZERO_AMOUNT, subStatusMessage)
                    }
                    is TerminalError.LimitCheck.NoLocation -> {
                        listener?.onError(StatusCode.LimitCheck.NO_LOCATION, subStatusMessage)
                    }
                    is TerminalError.LimitCheck.Timeout -> {
                        listener?.onError(StatusCode.LimitCheck.LIMIT_CHECK_TIMEOUT, subStatusMessage)
                    }
                    else -> {}
                }
            }
            is TerminalError.InitializedError -> {
                listener?.onError(StatusCode.Other.INITIALIZATION_ERROR, subStatusMessage)
            }
            is TerminalError.Payment -> {
                when (error) {
                    is TerminalError.Payment.Declined -> {
                        listener?.onError(
                            StatusCode.Payment.PAYMENT_DECLINED,
                            subStatusMessage
                        )
                    }
                    is TerminalError.Payment.Cancelled -> {
                        listener?.onError(StatusCode.Payment.PAYMENT_CANCELED, subStatusMessage)
                    }
                    is TerminalError.Payment.ApprovedPaymentCancelled -> {
                        listener?.onError(StatusCode.Payment.APPROVED_PAYMENT_CANCELED, subStatusMessage)
                    }
                    is TerminalError.Payment.ZeroAmount -> {
                        listener?.onError(StatusCode.Payment.ZERO_AMOUNT, subStatusMessage)
                    }
                    is TerminalError.Payment.Timeout -> {
                        listener?.onError(StatusCode.Payment.PAYMENT_TIMEOUT, subStatusMessage)
                    }
                    is TerminalError.Payment.Other -> {
                        listener?.onError(StatusCode.Payment.PAYMENT_ERROR_OTHER, subStatusMessage)
                    }
                    is TerminalError.Payment.Request -> {
                        listener?.onError(StatusCode.Payment.PAYMENT_REQUEST_FAILED, subStatusMessage)
                    }
                    is TerminalError.Payment.LostConnection -> {
                        listener?.onError(StatusCode.Payment.PAYMENT_CONNECTION_LOST, subStatusMessage)
                    }
                    is TerminalError.Payment.Points -> {
                        listener?.onError(StatusCode.Payment.POINT_PAYMENT_DECLINED, subStatusMessage)
                    }
                }
            }
            is TerminalError.Transaction -> {
                when (error) {
                    is TerminalError.Transaction.CancelledByReader -> {
                        listener?.onError(StatusCode.Canceled.CANCELED_BY_READER, subStatusMessage)
                    }
                    is TerminalError.Transaction.InfoError -> {
                        listener?.onError(StatusCode.Canceled.READER_INFO_ERROR, subStatusMessage)
                    }
                }
            }
            is TerminalError.Reader -> {
                // Reader errors are not notified
            }
            is TerminalError.StateError -> {
                listener?.onError(StatusCode.Other.TERMINAL_ERROR, subStatusMessage)
            }
            is TerminalError.Card -> {
                when (error) {
                    is TerminalError.Card.MissingTrackInformation -> {
                        listener?.onError(StatusCode.Card.MISSING_TRACK_INFORMATION, subStatusMessage)
                    }
                    is TerminalError.Card.NotChipCard -> {
                        listener?.onError(StatusCode.Card.NOT_CHIP_CARD, subStatusMessage)
                    }
                    is TerminalError.Card.ProcessAsChip -> {
                        listener?.onError(StatusCode.Card.PROCESS_AS_CHIP, subStatusMessage)
                    }
                    is TerminalError.Card.Interrupted -> {
                        listener?.onError(StatusCode.Card.INTERRUPTED, subStatusMessage)
                    }
                    is TerminalError.Card.Timeout -> {
                        listener?.onError(StatusCode.Card.CARD_TIMEOUT, subStatusMessage)
                    }
                    is TerminalError.Card.InfoError -> {
                        listener?.onError(StatusCode.Card.CARD_INFO_ERROR, subStatusMessage)
                    }
                    is TerminalError.Card.MultipleCards -> {
                        listener?.onError(StatusCode.Card.MULTIPLE_CARDS, subStatusMessage)
                    }
                    is TerminalError.Card.CardDeclined -> {
                        listener?.onError(StatusCode.Card.CARD_DECLINED, subStatusMessage)
                    }
                    is TerminalError.Card.CardNotAccepted -> {
                        listener?.onError(StatusCode.Card.CARD_NOT_ACCEPTED, subStatusMessage)
                    }
                    else -> {}
                }
            }
            is TerminalError.Location -> {
                when (error) {
                    is TerminalError.Location.NoLocation -> {
                        listener?.onError(StatusCode.Location.NO_LOCATION, subStatusMessage)
                    }
                    is TerminalError.Location.NotAuthorized -> {
                        listener?.onError(StatusCode.Location.LOCATION_NOT_AUTHORIZED, subStatusMessage)
                    }
                    is TerminalError.Location.Other -> {
                        listener?.onError(StatusCode.Location.LOCATION_OTHER, subStatusMessage)
                    }
                }
            }
            null -> {
                // Error is not sent, we shouldn't do anything
            }
            else -> {}
        }
    }

    /**
     *  Returns [StatusCode.PaymentSubStatus] from [subStatusMessage] or `null` if subStatusMessage is null
     */
    private fun transformSubStatus(subStatusMessage: SubStatus.SubStatusDetail?): StatusCode.PaymentSubStatus? {
        // Used as an expression with no else, so the when must be exhaustive: a new
        // SubStatusDetail value stops this compiling until it is mapped.
        return when (subStatusMessage) {
            null -> null
            SubStatus.SubStatusDetail.GENERIC_DECLINE -> StatusCode.SubStatusCode.GENERIC_DECLINE
            SubStatus.SubStatusDetail.RECEIVE_APPROVAL -> StatusCode.SubStatusCode.RECEIVE_APPROVAL
            SubStatus.SubStatusDetail.RECEIVE_DECLINE_CALL_ISSUER -> StatusCode.SubStatusCode.RECEIVE_DECLINE_CALL_ISSUER
            SubStatus.SubStatusDetail.EMV_APPROVED -> StatusCode.SubStatusCode.EMV_APPROVED
            SubStatus.SubStatusDetail.INSUFFICIENT_FUNDS -> StatusCode.SubStatusCode.INSUFFICIENT_FUNDS
            SubStatus.SubStatusDetail.RECEIVE_DECLINE_CALL_ISSUER_2 -> StatusCode.SubStatusCode.RECEIVE_DECLINE_CALL_ISSUER_2
            SubStatus.SubStatusDetail.NO_CONN -> StatusCode.SubStatusCode.NO_CONN
            SubStatus.SubStatusDetail.MC_FALLBACK -> StatusCode.SubStatusCode.MC_FALLBACK
            SubStatus.SubStatusDetail.PENDING -> StatusCode.SubStatusCode.PENDING
            SubStatus.SubStatusDetail.AMEX_MERCHANT_BLOCKED -> StatusCode.SubStatusCode.AMEX_MERCHANT_BLOCKED
        }
    }

    /**
     * Transforms the [action] to a different action depending on itself
     * The result goes to onAction, then to reduce and finally updates the state
     */
    private fun consume(action: AmountDueAction) {
        // onAction can call consume again, as GetTransactionDetail and back do; the inner call
        // reduces and posts first, and the outer reduce then builds on that newer state. Example:
        // CancelTransactionSuccessful leads to back, whose nested StopAnimation sets stopAnimation
        // to true and posts; the outer reduce hits else and reposts that same state.
        currentAction = transform(action)
        currentAction = onAction(currentAction)
        previousState = state
        state = reduce(currentAction)
        // postValue rather than setValue, because consume also runs from terminal and history
        // callbacks.
        amountDueState.postValue(state)
    }

    private fun transform(action: AmountDueAction): AmountDueAction {
        // Clears the guard, rebuilds the state from tempClipPayment while keeping the previous
        // Basic tip, then relaunches. The tip argument is read before setUpPaymentState replaces
        // state. Without a stored location the rebuild and relaunch are skipped, but reduce still
        // resets pinWasBypassed.
        if (action is AmountDueAction.TryAgain) {
            isTransacting = false
            tempLocation?.let { location ->
                setUpPaymentState(tempClipPayment, (state.initialPayment as? Payment.Basic)?.tip)
                launchPayment(state.initialPayment, location)
            }
        } else if (action is AmountDueAction.SetInstallment) {
            // These forwarding actions pass through unchanged, and reduce leaves the state as it
            // is for them.
            Clip.provideInstallment(action.installment)
        } else if (action is AmountDueAction.SelectCardApplicationIndex) {
            Clip.provideCardApplicationIndex(action.index)
        } else if (action is AmountDueAction.SetKeyedCard) {
            Clip.provideCard(action.card)
        } else if (action is AmountDueAction.SetTip) {
            // The tip is written into the existing Payment.Basic in place; other payment types
            // keep no tip. The relaunch uses the location stored by startPaymentWithTips.
            isTransacting = false
            when (val payment = state.initialPayment) {
                is Payment.Basic -> {
                    payment.tip = action.tip
                }
            }
            tempLocation?.let { location ->
                launchPayment(state.initialPayment, location)
            }
        } else if (action is AmountDueAction.SetSwipeCVV) {
            Clip.provideCVV(action.cvv)
        } else if (action is AmountDueAction.CancelTransaction) {
            // The completion callback feeds CancelTransactionSuccessful back in, and onAction then
            // runs back.
            Clip.cancel { consume(AmountDueAction.CancelTransactionSuccessful) }
        } else if (action is AmountDueAction.SetPaymentMethod) {
            Clip.providePaymentMethod(action.method)
        } else if (action is AmountDueAction.GetTransactionDetail) {
            // Returns early, so the error handling below never applies to this action.
            return transformGetTransactionDetail(action)
        } else if (action is AmountDueAction.Error) {
            // An exhaustive when with no else, so these nine branches are all of TerminalError's
            // direct subtypes; each handler decides whether the screen should go back.
            val goBack = when (action.error) {
                is TerminalError.StateError -> errorHandler.handleStateError(action.error)
                is TerminalError.Card -> errorHandler.handleCardError(action.error)
                is TerminalError.LimitCheck -> errorHandler.handleLimitCheckError(action.error)
                is TerminalError.TransactionIdGeneration -> errorHandler.handleTransactionIdGenError(
                    action.error
                )
                is TerminalError.InitializedError -> errorHandler.handleInitializedError(action.error)
                is TerminalError.Location -> errorHandler.handleLocationError(action.error)
                is TerminalError.Payment -> errorHandler.handlePaymentError(action.error)
                is TerminalError.Transaction -> errorHandler.handleTransactionError(action.error)
                is TerminalError.Reader -> errorHandler.handleReaderError(action.error)
            }
            // With goBack true the error becomes ErrorWithBack: onAction notifies it directly and
            // reduce stores nothing. With false the Error is reduced into state and the observer
            // reports it, so either way it is reported once.
            if (goBack) {
                return AmountDueAction.ErrorWithBack(
                    action.error,
                    action.subStatusDetail
                )
            }
        }
        return action
    }

    /**
     * Requests the detail of the transaction with the receipt id of [action] with [ClipHistory.detail].
     * On success the transaction is stored with [AmountDueAction.SetTransaction]; in any case [AmountDueAction.GetSignature] is consumed.
     * Returns [action]
     */
    private fun transformGetTransactionDetail(action: AmountDueAction.GetTransactionDetail): AmountDueAction {
        // The request returns at once; the listeners consume their actions later, and the
        // GetTransactionDetail action itself falls through reduce unchanged. The device's default
        // time-zone id is sent with the receipt id.
        ClipHistory.detail(
            action.receiptId,
            TimeZone.getDefault().id,
            object : ClipHistoryListener.OnDetailSuccessListener {
                override fun onDetailSuccess(response: ClipTransaction?) {
                    consume(AmountDueAction.SetTransaction(response))
                    consume(AmountDueAction.GetSignature)
                }
            },
            object : ClipHistoryListener.OnErrorListener {
                override fun onError(error: StatusCode.ClipError) {
                    consume(AmountDueAction.GetSignature)
                }
            }
        )
        return action
    }

    /**
     * If [action] is [AmountDueAction.UpdateTerminalState] with [TerminalState.GetSignature] we request the transaction detail
     * for points payments, otherwise we show the signature without a [transaction];
     * with [TerminalState.PaymentFinished] we detach from the terminal.
     * If [action] is [AmountDueAction.GetSignature] then we set as transaction the current [transaction] from the [AmountDueState]
     * and show the signature,
     * If [action] is [AmountDueAction.CancelTransactionSuccessful] then we call [back]
     *
     * Returns [action]
     */
    private fun onAction(action: AmountDueAction): AmountDueAction {
        // Computed before any listener call in this pass, so each callback sees the type of the
        // current initialPayment.
        isBasicPayment = state.initialPayment.getPaymentType().isBasicPayment()
        if (action is AmountDueAction.UpdateTerminalState) {
            when (action.terminalState) {
                is TerminalState.GetSignature -> {
                    val receiptId = action.terminalState.payment.receiptId
                    // Points payments with a receipt id show the signature only after the detail
                    // request ends. All others show it at once with a null transaction, and only
                    // when Clip.currentTransaction() is non-null.
                    if (action.terminalState.payment.paymentMethod == PaymentMethod.Points && receiptId != null) {
                        consume(AmountDueAction.GetTransactionDetail(receiptId))
                    } else {
                        transaction = null
                        Clip.currentTransaction()?.let { listener?.showSignature(transaction, it, isBasicPayment) }
                    }
                }
                is TerminalState.PaymentFinished -> {
                    // Unsubscribes here, yet reduce still stores PaymentFinished and the observer
                    // still calls onPaymentFinished.
                    onDetachTransactionListener()
                }
                else -> {}
            }
        } else if (action == AmountDueAction.GetSignature) {
            transaction = state.transaction
            Clip.currentTransaction()?.let { listener?.showSignature(transaction, it, isBasicPayment) }
        } else if (action == AmountDueAction.CancelTransactionSuccessful) {
            back()
        } else if (action is AmountDueAction.PaymentFinished) {
            Transaction.paymentTransToTransaction(state.paymentTransaction, state.initialPayment.invoiceId)
        } else if (action is AmountDueAction.ErrorWithBack) {
            // Notify Error message
            notifyError(action.error, action.subStatusDetail)
        }
        return action
    }

    /**
     * Clears the error of the state
     */
    fun clearDialogErrors() {
        // Once the error is cleared, the observer resumes reporting terminal states.
        consume(AmountDueAction.ClearError)
    }

    /**
     * Detaches from the terminal, stops the animation and notifies the cancellation
     */
    private fun back() {
        // Runs inside the consume of CancelTransactionSuccessful, so the nested StopAnimation is
        // reduced and posted before onTransactionCancelled is called.
        onDetachTransactionListener()
        consume(AmountDueAction.StopAnimation)
        listener?.onTransactionCancelled()
    }

    /**
     * If action is:
     *  1. [AmountDueAction.UpdateTerminalState] -> we modify the [state] with [AmountDueState.terminalState] as the action's terminal state
     *  2. Is [AmountDueAction.ReaderConnected] -> we modify the [state] with [AmountDueState.readerConnected] as [true]
     *  3. Is [AmountDueAction.ReaderDisconnected] -> we modify the [state] with [AmountDueState.readerConnected] as [false]
     *  4. Is [AmountDueAction.Error] -> We modify the [state] with [AmountDueState.error] as the action's error and [AmountDueState.subStatusDetail] as the action's subStatusDetail.
     *  5. Is [AmountDueAction.SetPaymentMethod] -> We modify the current [AmountDueState.paymentMethod] to [AmountDueState.previousPaymentMethod] and then change the payment method
     *  6. Is [AmountDueAction.StopAnimation] -> we modify the [state] with [AmountDueState.animationStopped] as [true]
     * Returns the modified [AmountDueState]
     */
    private fun reduce(action: AmountDueAction): AmountDueState {
        // Every branch returns a copy or the current state; actions with no branch, including
        // ErrorWithBack and the forwarding actions, leave it unchanged.
        return when (action) {
            is AmountDueAction.UpdateTerminalState -> {
                state.copy(terminalState = action.terminalState)
            }
            is AmountDueAction.ReaderConnected -> {
                state.copy(isReaderConnected = true)
            }
            is AmountDueAction.ReaderDisconnected -> {
                state.copy(isReaderConnected = false)
            }
            is AmountDueAction.SetPaymentMethod -> {
                // Example: switching from Card to Points gives paymentMethod Points and
                // previousPaymentMethod Card.
                val previousPaymentMethod = state.paymentMethod
                state.copy(
                    paymentMethod = action.method,
                    previousPaymentMethod = previousPaymentMethod
                )
            }
            is AmountDueAction.Error -> {
                // Clip decides from the error alone whether the PIN was bypassed; TryAgain later
                // resets the flag.
                val wasPinByPassed = Clip.wasPinBypassed(action.error)
                state.copy(
                    error = action.error,
                    subStatusDetail = action.subStatusDetail,
                    pinWasBypassed = wasPinByPassed
                )
            }
            is AmountDueAction.ClearError -> {
                state.copy(
                    error = null,
                    subStatusDetail = null
                )
            }
            is AmountDueAction.StopAnimation -> {
                state.copy(stopAnimation = true)
            }
            is AmountDueAction.TryAgain -> {
                // When tryAgain is called we reset wasPinByPassed
                state.copy(pinWasBypassed = false)
            }
            is AmountDueAction.UpdatePayment -> {
                state.copy(paymentTransaction = action.paymentTransaction)
            }
            else -> {
                state
            }
        }
    }

    /**
     * Each call builds a new CoroutineScope that is not kept, so canTransact is the only way to
     * stop a waiting launch. Example: cancelTransaction 500 ms after the launch clears
     * canTransact, and at 1600 ms Clip.startPayment is skipped. isTransacting stays true until
     * clearTransaction, TryAgain or SetTip.
     */
    private fun launchPayment(payment: Payment, location: Location) {
        if (!isTransacting) {
            isTransacting = true
            canTransact = true
            tempLocation = location
            CoroutineScope(uiThread).launch {
                // Only the wait runs on bgThread; the canTransact check and startPayment run back
                // on uiThread.
                withContext(bgThread) {
                    delay(SAFE_DELAY)
                }
                if (canTransact) {
                    Clip.startPayment(payment, location)
                }
            }
        }
    }

    companion object {
        /**
         * Milliseconds waited before a launched payment is started.
         */
        const val SAFE_DELAY = 1600L
    }

    override fun onStartTransactionListener() {
        // Subscribing lets the terminal deliver the TerminalStateListener callbacks below.
        Clip.subscribeToTerminal(this)
    }

    override fun onDetachTransactionListener() {
        Clip.unsubscribeFromTerminal(this)
    }

    override fun changePaymentMethod(paymentMethod: PaymentMethod) {
        // transform forwards the method to Clip, and reduce records the old method as
        // previousPaymentMethod.
        consume(AmountDueAction.SetPaymentMethod(paymentMethod))
    }

    override fun startPayment(payment: ClipPayment, location: Location) {
        // Ignored while a launch is in progress; otherwise it resets the state with no tip before
        // launching.
        if (!isTransacting) {
            setUpPaymentState(payment, null)
            launchPayment(state.initialPayment, location)
        }
    }

    override fun tryAgain() {
        consume(AmountDueAction.TryAgain)
    }

    override fun onAppIndexSelected(selectedIndex: Int) {
        consume(AmountDueAction.SelectCardApplicationIndex(selectedIndex))
    }

    override fun startPaymentWithTips(tips: Tip, payment: ClipPayment, location: Location) {
        // Does not launch: it stores the location and a tipped state and hands the tip to Clip.
        // The launch happens when terminalTipUpdated delivers SetTip.
        tempLocation = location
        setUpPaymentState(payment, tips)
        Clip.provideTip(tips)
    }

    override fun provideInstallment(installment: Installment) {
        consume(AmountDueAction.SetInstallment(installment))
    }

    override fun cancelTransaction() {
        // Set before consuming cancel so a launch still waiting in its delay will not start;
        // the next launch sets it back to true.
        canTransact = false
        consume(AmountDueAction.CancelTransaction)
    }

    override val lastTerminalStatus: TerminalState get() {
        // The fallbacks match what setUpPaymentState sets, and are used before the first value has
        // been posted.
        return amountDueState.value?.terminalState ?: TerminalState.Ready
    }

    override val paymentMethod: PaymentMethod get() {
        return amountDueState.value?.paymentMethod ?: PaymentMethod.Card
    }

    override val previousPaymentMethod: PaymentMethod get() {
        return amountDueState.value?.previousPaymentMethod ?: PaymentMethod.Points
    }

    override fun terminalError(error: TerminalError, subStatusMessage: SubStatus.SubStatusDetail?) {
        // Terminal callbacks are turned into actions so that they pass through the same consume
        // path as UI requests.
        consume(AmountDueAction.Error(error, subStatusMessage))
    }

    override fun terminalPaymentUpdated(payment: PaymentTransaction) {
        consume(AmountDueAction.UpdatePayment(payment))
    }

    override fun terminalState(state: TerminalState) {
        // The state parameter shadows the field; the new terminal state reaches the field only
        // through reduce.
        consume(AmountDueAction.UpdateTerminalState(state))
    }

    override fun terminalTipUpdated(tip: Tip) {
        // Leads to transform's SetTip branch, which relaunches the payment with the tip.
        consume(AmountDueAction.SetTip(tip))
    }
}
