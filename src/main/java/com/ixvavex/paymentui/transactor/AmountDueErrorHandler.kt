/*
 * Maps each category of terminal error to a Boolean, with one method per sealed error family.
 * Every method except handleStateError is an expression-bodied when over a sealed type with no
 * else branch. The compiler therefore requires every subtype to be listed, and a new error subtype
 * stops the build until it is given a value here. Generic Reader.Error is the only case decided
 * outside this class, by Clip.handleReaderError.
 */
package com.ixvavex.paymentui.transactor

import com.ixvavex.paymentui.Clip
import com.ixvavex.terminal.TerminalError

internal class AmountDueErrorHandler {

    fun handlePaymentError(error: TerminalError.Payment) = when (error) {
        TerminalError.Payment.Cancelled,
        TerminalError.Payment.Declined,
        TerminalError.Payment.Other,
        TerminalError.Payment.ApprovedPaymentCancelled,
        TerminalError.Payment.Timeout,
        TerminalError.Payment.ZeroAmount,
        is TerminalError.Payment.Request,
        is TerminalError.Payment.LostConnection -> true
        // Points is the only payment error that yields false.
        TerminalError.Payment.Points -> false
    }

    /**
     * Returns true for every state error without inspecting it.
     */
    fun handleStateError(error: TerminalError.StateError) = true

    fun handleCardError(error: TerminalError.Card) = when (error) {
        TerminalError.Card.Interrupted,
        TerminalError.Card.Timeout -> true
        TerminalError.Card.MissingTrackInformation,
        TerminalError.Card.NotChipCard,
        TerminalError.Card.ProcessAsChip,
        TerminalError.Card.InfoError,
        TerminalError.Card.CardMisparsed,
        TerminalError.Card.MultipleCards,
        TerminalError.Card.CardDeclined,
        TerminalError.Card.CardNotAccepted -> false
    }

    fun handleInitializedError(error: TerminalError.InitializedError) = when (error) {
        is TerminalError.InitializedError.FailedToInitialize -> true
    }

    fun handleLocationError(error: TerminalError.Location) = when (error) {
        TerminalError.Location.Other,
        TerminalError.Location.NoLocation,
        TerminalError.Location.NotAuthorized -> true
    }

    fun handleLimitCheckError(error: TerminalError.LimitCheck) = when (error) {
        // Contactless is the only limit-check error that yields false.
        TerminalError.LimitCheck.Contactless -> false
        TerminalError.LimitCheck.Timeout,
        is TerminalError.LimitCheck.Failed,
        is TerminalError.LimitCheck.Request,
        TerminalError.LimitCheck.ZeroAmount,
        TerminalError.LimitCheck.NoLocation -> true
    }

    fun handleTransactionError(error: TerminalError.Transaction) = when (error) {
        TerminalError.Transaction.InfoError,
        TerminalError.Transaction.CancelledByReader,
        -> true
    }

    fun handleTransactionIdGenError(error: TerminalError.TransactionIdGeneration) = when (error) {
        is TerminalError.TransactionIdGeneration.Failed -> true
    }

    fun handleReaderError(error: TerminalError.Reader) = when (error) {
        TerminalError.Reader.Timeout -> true
        // Both battery conditions yield false, while a reader timeout yields true.
        TerminalError.Reader.BatteryLow -> false
        TerminalError.Reader.BatteryDead -> false
        is TerminalError.Reader.Error -> Clip.handleReaderError(error)
    }

}
