/*
 * Models the payment terminal's states as a sealed hierarchy. Stages with no data are singleton
 * objects, and other states are classes carrying card applications, installments, a PIN pad
 * listener, a BIN or the payment transaction. Equality is overridden so that most data-carrying
 * states match any instance of their type, which lets state comparisons ignore the payload.
 * hashCode is derived from the runtime class to stay consistent with that equality.
 */
package com.ixvavex.payments.terminal

import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.payments.models.payment.external.PaymentTransaction
import com.ixvavex.terminal.reader.PinPadListener

sealed class TerminalState {

    /**
     * Singleton states compare by identity; states carrying data compare equal
     * to any other instance of the same state type.
     */
    override fun equals(other: Any?): Boolean {

        // Any other object, including null, is never equal to a state.
        if (other !is TerminalState) return false

        // ProvideTerm and CheckCardRestrictions (the latter through else) compare by identity even
        // though they carry data, as do singletons such as RetrievingNFC.Starting that reach else.
        // For example, PaymentFinished(a) == PaymentFinished(b) is true even when a and b differ,
        // while two ProvideTerm instances with the same installment are not equal.
        return when (other) {
            is Ready -> this === other
            is WaitingForCard -> this === other
            is WaitingForSecondTap -> this === other
            is GetTip -> this === other
            is WaitingForPin -> this === other
            is RetrievingEMV.SelectCardApplication -> this is RetrievingEMV.SelectCardApplication
            is RetrievingEMV.Starting -> this === other
            is RetrievingEMV.Processing -> this === other
            is RetrievingNFC.SelectCardApplication -> this is RetrievingNFC.SelectCardApplication
            is CheckEligibility -> this === other
            is ProvideTerm -> this === other
            is GetInstallments -> this is GetInstallments
            is PendingContinue -> this === other
            is CheckingLimit -> this === other
            is ProcessingPayment.Processing -> this === other
            is ProcessingPayment.Polling -> this === other
            is ProcessingPayment.RetrievingFullEmv -> this === other
            is GetSignature -> this is GetSignature
            is PaymentFinished -> this is PaymentFinished
            is PinOnGlass -> this is PinOnGlass
            is NeedSecondTap -> this is NeedSecondTap
            is EmvSwitchInterface -> this is EmvSwitchInterface
            else -> this === other
        }
    }

    /**
     * Equal states always share a runtime class, so they always share a hash. A hash set therefore
     * holds at most one PaymentFinished, whatever its payment.
     */
    override fun hashCode() = javaClass.hashCode()

    object Ready : TerminalState()

    object WaitingForCard : TerminalState()

    object WaitingForSecondTap : TerminalState()

    object GetTip : TerminalState()

    object WaitingForPin : TerminalState()

    class PinOnGlass(
        val pinPadListener: PinPadListener
    ) : TerminalState()

    sealed class RetrievingEMV : TerminalState() {

        object Starting : RetrievingEMV()

        /** Application selection is required; offers the available card applications */
        class SelectCardApplication(val applications: List<String>) : RetrievingEMV()

        object Processing : RetrievingEMV()
    }

    sealed class RetrievingNFC : TerminalState() {

        object Starting : RetrievingNFC()

        /** Application selection is required; offers the available card applications */
        class SelectCardApplication(val applications: List<String>) : RetrievingNFC()

        object Processing : RetrievingNFC()
    }

    object CheckEligibility : TerminalState()

    /**
     * Equality here is by identity, so changing installment never changes how this state compares.
     */
    class ProvideTerm(
        var installment: Installment
    ) : TerminalState()

    class GetInstallments( val installments: Array<Installment>) : TerminalState()

    object PendingContinue : TerminalState()

    class CheckCardRestrictions(val binNumber: String?) : TerminalState()

    object CheckingLimit : TerminalState()

    object FinishCtlsReading : TerminalState()

    sealed class ProcessingPayment : TerminalState() {

        object Processing : ProcessingPayment()

        object Polling : ProcessingPayment()

        object RetrievingFullEmv : ProcessingPayment()

        object AttemptReconnection : ProcessingPayment()
    }

    class GetSignature(val payment: PaymentTransaction) : TerminalState()

    class PaymentFinished(val payment: PaymentTransaction) : TerminalState()

    /**
     * Defaults to false when no confirmation flag is given.
     */
    class NeedSecondTap(val needsConfirmation: Boolean = false) : TerminalState()

    object InsertCard : TerminalState()

    object EmvSwitchInterface : TerminalState()
}
