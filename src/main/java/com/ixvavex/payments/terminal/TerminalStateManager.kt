/*
 * Tracks a single current terminal state and decides which state changes are allowed, acting as a
 * guarded state machine for card reading and payment processing. Callers ask for a move through
 * moveToState, which consults the private transition table in canTransitionTo and only assigns the
 * new state when the table allows it. The table is keyed by the proposed target state and lists
 * the states it may be entered from. Two other entry points, unsafeMoveToState and reset, assign
 * the state directly without consulting the table. The state starts as Ready and is held only in
 * this instance.
 */
package com.ixvavex.payments.terminal

import android.util.Log

/**
 * Represents the state of the terminal's & Payment state machines.
 */
class TerminalStateManager {

    /**
     * The current state starts at Ready. Outside code can read it but cannot assign it, so it only
     * changes through moveToState, unsafeMoveToState or reset.
     */
    var currentState: TerminalState = TerminalState.Ready
        private set

    /**
     * Returns a value indicating whether the state can be transitioned to the specified state.
     * @param proposedState [TerminalState] which is intended to be transitioned to.
     */
    private fun canTransitionTo(proposedState: TerminalState): Boolean {
        // Writes both the current and the proposed state to the Android log on every check,
        // including same-state and rejected proposals.
        Log.e("TerminalStateManager", "currentState -> $currentState, proposedState -> $proposedState")
        // Special case: a transition to the same state is allowed and can be ignored.
        if (proposedState == currentState) {
            // Because this returns before the table is consulted, moveToState reports success for
            // a repeat of the current state even where the table has no self-entry. The comparison
            // uses ==, so for non-object states the outcome depends on that type's equality.
            return true
        }

        // Each branch names a target state and returns whether currentState is one of its allowed
        // predecessors. Predecessors written with == must equal that specific state, while those
        // written with is accept any instance of the subtype.
        when (proposedState) {
            TerminalState.Ready -> {
                // Ready can only be re-entered by this check after a PaymentFinished state or from
                // PendingContinue. For example, from RetrievingNFC.Starting this returns false, so
                // moveToState leaves the state unchanged. Use reset to return to Ready from
                // anywhere.
                return currentState is TerminalState.PaymentFinished || currentState == TerminalState.PendingContinue
            }

            TerminalState.WaitingForCard -> {
                // WaitingForCard is the widest re-entry point of the card-reading phase. It can be
                // reached from Ready and GetTip at the start, and back from the PIN, EMV/NFC
                // starting, second-tap, insert-card and interface-switch states.
                return (currentState == TerminalState.GetTip
                        || currentState == TerminalState.Ready
                        || currentState == TerminalState.WaitingForPin
                        || currentState == TerminalState.RetrievingEMV.Starting
                        || currentState == TerminalState.RetrievingNFC.Starting
                        || currentState is TerminalState.NeedSecondTap
                        || currentState == TerminalState.InsertCard
                        || currentState == TerminalState.EmvSwitchInterface
                        || currentState == TerminalState.PendingContinue)
            }
            TerminalState.GetTip -> {
                // GetTip is only reachable directly from Ready, so tipping happens before any card
                // is read.
                return (currentState is TerminalState.Ready)
            }

            TerminalState.WaitingForPin -> {
                return (currentState == TerminalState.WaitingForCard
                        || currentState == TerminalState.RetrievingEMV.Starting
                        || currentState is TerminalState.RetrievingEMV.SelectCardApplication
                        || currentState is TerminalState.RetrievingEMV.Processing
                        || currentState == TerminalState.RetrievingNFC.Starting
                        || currentState is TerminalState.RetrievingNFC.SelectCardApplication
                        || currentState is TerminalState.RetrievingNFC.Processing
                        || currentState == TerminalState.GetTip)
            }

            TerminalState.CheckEligibility -> {
                // Eligibility checking can follow any card-reading step, including either
                // Processing state, as well as PinOnGlass, CheckingLimit and
                // CheckCardRestrictions.
                return (currentState == TerminalState.WaitingForCard
                        || currentState == TerminalState.WaitingForPin
                        || currentState == TerminalState.RetrievingEMV.Starting
                        || currentState == TerminalState.RetrievingEMV.Processing
                        || currentState is TerminalState.RetrievingEMV.SelectCardApplication
                        || currentState == TerminalState.RetrievingNFC.Starting
                        || currentState == TerminalState.RetrievingNFC.Processing
                        || currentState is TerminalState.RetrievingNFC.SelectCardApplication
                        || currentState == TerminalState.GetTip
                        || currentState is TerminalState.PinOnGlass
                        || currentState is TerminalState.CheckingLimit
                        || currentState is TerminalState.CheckCardRestrictions)
            }

            is TerminalState.PinOnGlass -> {
                return (currentState == TerminalState.WaitingForCard
                        || currentState == TerminalState.RetrievingEMV.Starting
                        || currentState is TerminalState.RetrievingEMV.SelectCardApplication
                        || currentState is TerminalState.RetrievingEMV.Processing
                        || currentState == TerminalState.RetrievingNFC.Starting
                        || currentState is TerminalState.RetrievingNFC.SelectCardApplication
                        || currentState is TerminalState.RetrievingNFC.Processing)
            }


            TerminalState.RetrievingEMV.Starting -> {
                // EMV and NFC reading each run Starting, then an optional SelectCardApplication,
                // then Processing. SelectCardApplication is only reachable from its own Starting
                // state, and Processing from Starting or SelectCardApplication.
                return (currentState == TerminalState.WaitingForCard
                        || currentState == TerminalState.WaitingForPin
                        || currentState == TerminalState.GetTip)
            }

            is TerminalState.RetrievingEMV.SelectCardApplication -> {
                return (currentState == TerminalState.RetrievingEMV.Starting)
            }

            TerminalState.RetrievingEMV.Processing -> {
                return (currentState == TerminalState.RetrievingEMV.Starting
                        || currentState is TerminalState.RetrievingEMV.SelectCardApplication)
            }

            is TerminalState.ProvideTerm -> {
                // ProvideTerm can only follow GetInstallments, and in turn is one of the states
                // that can lead to ProcessingPayment.Polling.
                return (currentState is TerminalState.GetInstallments)
            }

            TerminalState.RetrievingNFC.Starting -> {
                // Unlike the EMV start, the NFC start also accepts WaitingForSecondTap, which
                // allows a fresh contactless read after a second tap is requested.
                return (currentState == TerminalState.WaitingForCard
                        || currentState == TerminalState.WaitingForPin
                        || currentState == TerminalState.GetTip
                        || currentState == TerminalState.WaitingForSecondTap)
            }

            is TerminalState.RetrievingNFC.SelectCardApplication -> {
                return (currentState == TerminalState.RetrievingNFC.Starting)
            }

            TerminalState.RetrievingNFC.Processing -> {
                return (currentState == TerminalState.RetrievingNFC.Starting
                        || currentState is TerminalState.RetrievingNFC.SelectCardApplication)
            }

            is TerminalState.GetInstallments -> {
                // Installments can be requested after the eligibility check or while a payment is
                // already being processed.
                return (currentState == TerminalState.CheckEligibility
                        || currentState is TerminalState.ProcessingPayment.Processing)
            }

            TerminalState.PendingContinue -> {
                // PendingContinue has no predecessor restriction, so any state can move to it.
                // From there the terminal can go to Ready, WaitingForCard, CheckingLimit,
                // FinishCtlsReading or CheckCardRestrictions.
                return true
            }

            TerminalState.CheckingLimit -> {
                // CheckingLimit accepts the same predecessors as CheckCardRestrictions, plus
                // CheckCardRestrictions itself. The two lists must be kept in step when either
                // changes.
                return (currentState == TerminalState.RetrievingEMV.Starting
                        || currentState == TerminalState.RetrievingNFC.Starting
                        || currentState == TerminalState.RetrievingEMV.Processing
                        || currentState == TerminalState.RetrievingNFC.Processing
                        || currentState == TerminalState.GetTip
                        || currentState is TerminalState.GetInstallments
                        || currentState is TerminalState.WaitingForPin
                        || currentState == TerminalState.PendingContinue
                        || currentState == TerminalState.WaitingForCard
                        || currentState is TerminalState.PinOnGlass
                        || currentState is TerminalState.NeedSecondTap
                        || currentState is TerminalState.WaitingForSecondTap
                        || currentState is TerminalState.FinishCtlsReading
                        || currentState is TerminalState.CheckCardRestrictions)
            }

            TerminalState.ProcessingPayment.Processing -> {
                // Payment processing can only start after one of the pre-payment checks (limit,
                // eligibility, card restrictions) or after contactless reading is finished.
                return (currentState == TerminalState.CheckingLimit
                        || currentState == TerminalState.CheckEligibility
                        || currentState == TerminalState.FinishCtlsReading
                        || currentState is TerminalState.CheckCardRestrictions)
            }

            TerminalState.ProcessingPayment.Polling -> {
                // Polling can be entered from Processing, from RetrievingFullEmv, after a
                // reconnection attempt, or once a term has been provided. This allows the
                // Processing, Polling, RetrievingFullEmv and AttemptReconnection states to cycle
                // among themselves.
                return (currentState is TerminalState.ProvideTerm
                        || currentState == TerminalState.ProcessingPayment.Processing
                        || currentState == TerminalState.ProcessingPayment.RetrievingFullEmv
                        || currentState == TerminalState.ProcessingPayment.AttemptReconnection)
            }

            TerminalState.ProcessingPayment.RetrievingFullEmv -> {
                return (currentState == TerminalState.ProcessingPayment.Processing
                        || currentState == TerminalState.ProcessingPayment.Polling)
            }

            is TerminalState.GetSignature -> {
                // A signature can only be requested from one of the ProcessingPayment states.
                return (currentState == TerminalState.ProcessingPayment.Processing
                        || currentState == TerminalState.ProcessingPayment.Polling
                        || currentState == TerminalState.ProcessingPayment.RetrievingFullEmv
                        || currentState is TerminalState.ProcessingPayment.AttemptReconnection)
            }

            is TerminalState.PaymentFinished -> {
                // The PaymentFinished states are reached from payment processing or after a
                // signature. They are one of the two ways, alongside PendingContinue, back to
                // Ready under the transition table.
                return (currentState == TerminalState.ProcessingPayment.Processing
                        || currentState == TerminalState.ProcessingPayment.Polling
                        || currentState == TerminalState.ProcessingPayment.RetrievingFullEmv
                        || currentState is TerminalState.GetSignature
                        || currentState is TerminalState.ProcessingPayment.AttemptReconnection)
            }

            is TerminalState.NeedSecondTap -> {
                // NeedSecondTap, InsertCard and EmvSwitchInterface share this identical
                // predecessor list: the NFC start, the main ProcessingPayment states, GetSignature
                // and FinishCtlsReading. Each of the three leads back to WaitingForCard.
                return (currentState == TerminalState.RetrievingNFC.Starting
                        || currentState == TerminalState.ProcessingPayment.Processing
                        || currentState == TerminalState.ProcessingPayment.Polling
                        || currentState == TerminalState.ProcessingPayment.RetrievingFullEmv
                        || currentState is TerminalState.GetSignature
                        || currentState is TerminalState.FinishCtlsReading)
            }

            is TerminalState.InsertCard -> {
                return (currentState == TerminalState.RetrievingNFC.Starting
                        || currentState == TerminalState.ProcessingPayment.Processing
                        || currentState == TerminalState.ProcessingPayment.Polling
                        || currentState == TerminalState.ProcessingPayment.RetrievingFullEmv
                        || currentState is TerminalState.GetSignature
                        || currentState is TerminalState.FinishCtlsReading)
            }

            is TerminalState.EmvSwitchInterface -> {
                return (currentState == TerminalState.RetrievingNFC.Starting
                        || currentState == TerminalState.ProcessingPayment.Processing
                        || currentState == TerminalState.ProcessingPayment.Polling
                        || currentState == TerminalState.ProcessingPayment.RetrievingFullEmv
                        || currentState is TerminalState.GetSignature
                        || currentState is TerminalState.FinishCtlsReading)
            }

            is TerminalState.WaitingForSecondTap -> {
                // WaitingForSecondTap can be entered straight from Ready as well as from the PIN,
                // reader-start and NeedSecondTap states.
                return (currentState == TerminalState.Ready
                        || currentState == TerminalState.WaitingForPin
                        || currentState == TerminalState.RetrievingEMV.Starting
                        || currentState == TerminalState.RetrievingNFC.Starting
                        || currentState is TerminalState.NeedSecondTap)
            }

            TerminalState.ProcessingPayment.AttemptReconnection -> {
                // A reconnection attempt can only begin from Processing or Polling, and it can end
                // in Polling, GetSignature or PaymentFinished.
                return (currentState == TerminalState.ProcessingPayment.Processing
                        || currentState == TerminalState.ProcessingPayment.Polling)
            }

            TerminalState.FinishCtlsReading -> {
                // FinishCtlsReading shares most predecessors with CheckingLimit, but it accepts
                // only the NFC start and NFC Processing states, not the EMV ones.
                return (currentState == TerminalState.RetrievingNFC.Starting
                        || currentState == TerminalState.RetrievingNFC.Processing
                        || currentState == TerminalState.GetTip
                        || currentState is TerminalState.GetInstallments
                        || currentState is TerminalState.WaitingForPin
                        || currentState == TerminalState.PendingContinue
                        || currentState == TerminalState.WaitingForCard
                        || currentState is TerminalState.PinOnGlass
                        || currentState is TerminalState.NeedSecondTap
                        || currentState is TerminalState.WaitingForSecondTap)
            }

            is TerminalState.CheckCardRestrictions -> {
                // Card-restriction checks accept both reader technologies and most pre-payment
                // states, including FinishCtlsReading. They can hand off to CheckEligibility,
                // CheckingLimit or ProcessingPayment.Processing.
                return (currentState == TerminalState.RetrievingEMV.Starting
                        || currentState == TerminalState.RetrievingNFC.Starting
                        || currentState == TerminalState.RetrievingEMV.Processing
                        || currentState == TerminalState.RetrievingNFC.Processing
                        || currentState == TerminalState.GetTip
                        || currentState is TerminalState.GetInstallments
                        || currentState is TerminalState.WaitingForPin
                        || currentState == TerminalState.PendingContinue
                        || currentState == TerminalState.WaitingForCard
                        || currentState is TerminalState.PinOnGlass
                        || currentState is TerminalState.NeedSecondTap
                        || currentState is TerminalState.WaitingForSecondTap
                        || currentState is TerminalState.FinishCtlsReading)
            }
        }
    }

    /**
     * Attempts to transition the state machine to the proposed state.
     * @param proposedState [TerminalState] to transition to.
     * @return true if the state change was successful; otherwise, false.
     */
    fun moveToState(proposedState: TerminalState): Boolean {
        // The state is only assigned when the table allows the move. A rejected move leaves
        // currentState untouched and returns false, so callers must check the result. For example,
        // with WaitingForCard current, proposing RetrievingNFC.Starting returns true and changes
        // the state.
        if (canTransitionTo(proposedState)) {
            currentState = proposedState
            return true
        }
        return false
    }

    /**
     * Transitions the state machine to the specified state without considering whether the transition is normally allowed.
     */
    internal fun unsafeMoveToState(state: TerminalState) {
        // Skips canTransitionTo entirely, so any state can be forced, including states the table
        // would never allow from the current one. Its internal visibility limits callers to the
        // same module.
        currentState = state
    }

    /**
     * Resets the state to [TerminalState.Ready].
     */
    fun reset() {
        // Sets Ready unconditionally, unlike moveToState(Ready), which only succeeds from a
        // PaymentFinished state or PendingContinue.
        currentState = TerminalState.Ready
    }
}
