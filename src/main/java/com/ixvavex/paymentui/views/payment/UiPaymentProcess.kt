/*
 * Names every state the payment screen can be in, grouped by phase: amount check, session check,
 * location, Bluetooth reader search and connection, amount and tip edits, card reading and
 * processing, and the final result with signature. Objects are states with no data, while data
 * classes carry what that state needs. Because the class is sealed and all subclasses are declared
 * here, a `when` over it can be exhaustive.
 */
package com.ixvavex.paymentui.views.payment

import android.bluetooth.BluetoothDevice
import com.ixvavex.common.StatusCode
import com.ixvavex.common_ui.arch.UiState
import com.ixvavex.payments.models.Transaction
import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.payments.models.payment.external.PaymentTransaction
import com.ixvavex.payments.models.payment.external.RoundingBehavior
import com.ixvavex.paymentui.transactor.TransactionManager
import com.ixvavex.terminal.models.ReaderInfo
import java.math.BigDecimal

internal sealed class UiPaymentProcess : UiState {
    /* Validate the payments params */
    object Started : UiPaymentProcess()
    /**
     * The amount is a BigDecimal, so decimal values keep exact precision.
     */
    data class ShowAmount(val amount: BigDecimal) : UiPaymentProcess()

    /* Session is valid */
    object ValidSessionState : UiPaymentProcess()
    /**
     * Loading and failure states of the session check.
     */
    object ShowSessionLoader : UiPaymentProcess()
    object SessionError : UiPaymentProcess()

    /* Wait for OS to verify location */
    object WaitingForLocation : UiPaymentProcess()

    /* Wait for user to turn on bluetooth and user to validate permissions */
    object WaitingForReader : UiPaymentProcess()

    /* Search and connect to device */
    object SearchingDevices : UiPaymentProcess()
    object ConnectingToDevice : UiPaymentProcess()
    /**
     * The found devices list can be empty; nothing here requires at least one device.
     */
    data class ScanFinished(val foundDevices: List<BluetoothDevice>) : UiPaymentProcess()
    /**
     * Carries the connected reader's battery level as a Double.
     */
    data class DeviceConnected(val battery: Double) : UiPaymentProcess()
    object NoBluetoothAvailable : UiPaymentProcess()
    object MissingPermissions : UiPaymentProcess()
    object DeviceConnectionLost : UiPaymentProcess()
    /**
     * The attempt count is a var, so it can change after creation, and because it is a data class
     * property, changing it also changes equals and hashCode.
     */
    data class FailedToConnectDevice(
        var attempts: Int
    ) : UiPaymentProcess()
    object PermissionsGranted : UiPaymentProcess()

    /* Show error dialog and terminate payment */
    data class ShowErrorDialog(val error: StatusCode.ClipError, val message: StatusCode.PaymentSubStatus?) : UiPaymentProcess()

    /* Allow user to update amount */
    data class UpdateAmount(val amount: BigDecimal) : UiPaymentProcess()

    /* Allow user to request for tips */
    data class RequestForTips(val amount: BigDecimal, val roundingBehavior: RoundingBehavior) : UiPaymentProcess()

    /* Payment flow */
    data class WaitingForCard(val readerInfo: ReaderInfo?, val pointsEnabled: Boolean, val transactionManager: TransactionManager) : UiPaymentProcess()
    /**
     * Each application is given only as a String.
     */
    data class SelectCardApplications(val applications: List<String>) : UiPaymentProcess()
    object WaitingForPIN : UiPaymentProcess()
    object Processing : UiPaymentProcess()
    data class SelectInstallments(val installments: List<Installment>) : UiPaymentProcess()
    /**
     * Separate objects let the screen tell apart payment, polling and reconnection stages.
     */
    object ProcessingPayment : UiPaymentProcess()
    object ProcessingPolling : UiPaymentProcess()
    object ProcessingAttemptReconnection : UiPaymentProcess()
    object TransactionCanceled : UiPaymentProcess()

    /* Final states of approval and signature */
    data class PaymentFinished(val paymentTransaction: PaymentTransaction, val invoiceId: String?, val isBasicPayment: Boolean) : UiPaymentProcess()
    /**
     * Only the transaction may be null; the payment transaction is always required.
     */
    data class ShowSignature(val transaction: Transaction?, val paymentTransaction: PaymentTransaction, val isBasicPayment: Boolean) : UiPaymentProcess()
}
