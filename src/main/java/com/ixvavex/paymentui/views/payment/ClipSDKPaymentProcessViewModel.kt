/*
 * Drives a card-payment screen. UI actions arrive through dispatch and run these checks in turn:
 * session, permissions, amount, network and GPS. Reader connection is then handed to Clip, and the
 * payment steps to a TransactionManager. Clip and the TransactionManager report back through the
 * ConnectionListener and TransactionListener callbacks, and each callback turns its event into a
 * UiPaymentProcess state through consume. The callbacks share clipPayment, location, readerInfo,
 * tempTips and the resultCode/resultSubCode pair. That pair records the latest failure, so that
 * closing the screen can build a matching failure intent. GetAmount must run before the payment
 * actions, which dereference clipPayment with !!, and startPayment does nothing until a location
 * has been stored.
 */
package com.ixvavex.paymentui.views.payment

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.SettingsClient
import com.ixvavex.authentication.domain.User
import com.ixvavex.common.StatusCode
import com.ixvavex.common.StatusCode.ClipError
import com.ixvavex.common.StatusCode.Connection
import com.ixvavex.common.StatusCode.Connection.BLUETOOTH_MISSING_PERMISSIONS
import com.ixvavex.common.StatusCode.Connection.BLUETOOTH_UNAVAILABLE
import com.ixvavex.common.StatusCode.Connection.DEVICE_CONNECTION_LOST
import com.ixvavex.common.StatusCode.Connection.DEVICE_FAILED_TO_CONNECT
import com.ixvavex.common.StatusCode.Connection.NO_DEVICES_FOUND
import com.ixvavex.common.StatusCode.Location.PERMISSIONS_DECLINED
import com.ixvavex.common.StatusCode.PaymentSubStatus
import com.ixvavex.common.StatusCode.ServiceRequest.CONNECTION_ERROR
import com.ixvavex.common.StatusCode.Session.INVALID_ACCESS_TOKEN
import com.ixvavex.common.StatusCode.SubStatusCode
import com.ixvavex.common.StatusCode.Validation.MAX_AMOUNT
import com.ixvavex.common.StatusCode.Validation.MIN_AMOUNT
import com.ixvavex.common.StatusCode.Validation.NO_GPS_SIGNAL
import com.ixvavex.common.StatusCode.Validation.NO_INTERNET
import com.ixvavex.common_ui.arch.ActionState
import com.ixvavex.common_ui.arch.ScopedViewModel
import com.ixvavex.common_ui.extensions.isConnectedToNetwork
import com.ixvavex.payments.location.LocationProvider
import com.ixvavex.payments.managers.MerchantDeviceConfigManager
import com.ixvavex.payments.models.Location
import com.ixvavex.payments.models.Result
import com.ixvavex.payments.models.Transaction
import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.payments.models.payment.external.PaymentTransaction
import com.ixvavex.payments.models.payment.external.Tip
import com.ixvavex.payments.terminal.TerminalState
import com.ixvavex.paymentui.Clip
import com.ixvavex.paymentui.PaymentUIConstants
import com.ixvavex.paymentui.device.ClipDevice
import com.ixvavex.paymentui.extensions.failureIntent
import com.ixvavex.paymentui.managers.createLowPowerRequest
import com.ixvavex.paymentui.managers.isGpsAvailableTask
import com.ixvavex.paymentui.models.ClipPayment
import com.ixvavex.paymentui.transactor.TransactionListener
import com.ixvavex.paymentui.transactor.TransactionManager
import com.ixvavex.paymentui.utils.AuthStatus
import com.ixvavex.paymentui.utils.IntentLauncher
import com.ixvavex.paymentui.views.custom.readerconnection.interfaces.ClipSDKReaderConnectionActionListener
import com.ixvavex.terminal.TerminalError
import com.ixvavex.terminal.models.DeviceLimits
import com.ixvavex.terminal.models.ReaderInfo
import com.ixvavex.terminal.reader.ConnectionListener
import com.ixvavex.terminal.reader.ReaderConnectionStatus

import java.math.BigDecimal

import kotlinx.coroutines.CoroutineDispatcher

/**
 * The context feeds the location settings client and provider, and intentAction launches the
 * support call and email. uiDispatcher is handed to ScopedViewModel for the coroutine scope that
 * initScope sets up.
 */
internal class ClipSDKPaymentProcessViewModel(
    private val context: Context,
    private val intentAction: IntentLauncher,
    uiDispatcher: CoroutineDispatcher
) : ScopedViewModel<UiPaymentProcess>(uiDispatcher), ConnectionListener, TransactionListener,
    ClipSDKReaderConnectionActionListener {

    /**
     * Lazy, so the settings client and its low-power request are only built when the first GPS
     * check runs.
     */
    private val locationSettings: SettingsClient by lazy { LocationServices.getSettingsClient(context) }
    private val locationRequest: LocationRequest by lazy { createLowPowerRequest() }
    internal val locationProvider: LocationProvider by lazy { ClipDevice.getLocationProvider(context) }
    /**
     * Computed on every read, so each reader connection uses whatever device limits are saved at
     * that moment.
     */
    private val deviceLimits: DeviceLimits get() = MerchantDeviceConfigManager.getSavedDeviceLimits()
    /**
     * Kept as one instance so the same reference can be removed later, both on Destroy and once a
     * final Success or Failed status arrives.
     */
    private val sessionObserver: androidx.lifecycle.Observer<AuthStatus> = androidx.lifecycle.Observer {
        validateActiveSessions(it)
    }

    /**
     * Counts DEVICE_FAILED_TO_CONNECT errors. It is passed with a post-increment, so the first
     * failure reports 0 and the second reports 1.
     */
    private var connectionFailedAttempts: Int = 0
    /**
     * Lazy, with this view model as its TransactionListener. The Start action initializes it with
     * a lifecycle owner before the payment actions use it.
     */
    private val transactionManager: TransactionManager by lazy {
        TransactionManager(
            this
        )
    }

    /**
     * Read from the GetAmount bundle. It stays null if no bundle or no parcelable was supplied.
     */
    private var clipPayment: ClipPayment? = null
    /**
     * Holds reader details only while Clip reports a Connected status. It is cleared when the
     * connection is lost.
     */
    private var readerInfo: ReaderInfo? = null
    /**
     * Set only by a successful location result. startPayment returns without doing anything while
     * this is null.
     */
    private var location: Location? = null
    private var resultCode: ClipError? = null //Add to Failure Intent
    /**
     * Only set by transaction errors. closeActivityWithError adds its message to the failure
     * intent only when it is a SubStatusCode.
     */
    private var resultSubCode: PaymentSubStatus? = null
    /**
     * The tip chosen for the current payment. Once set, startPayment reapplies it instead of
     * asking for a tip again.
     */
    private var tempTips: Tip? = null

    init {
        // Sets up the coroutine scope before any action is dispatched.
        initScope()
    }

    /**
     * Read from Clip on every access, not cached here.
     */
    val connectionStatus: ReaderConnectionStatus? get() = Clip.connectionStatus()

    override val uiState: LiveData<UiPaymentProcess> get() = mUIState

    override fun dispatch(action: ActionState) {
        when (action) {
            is ActionPaymentProcess.GetAmount -> {
                getPaymentAmount(action.bundle)
                // Contactless defaults to enabled when no payment object was parsed.
                Clip.enableContactlessSupport(clipPayment?.isContactlessAvailable ?: true)
            }
            is ActionPaymentProcess.Start -> {
                // Clears any earlier failure. Clip then starts with this view model as its
                // ConnectionListener, and the transaction manager is initialized before its
                // listener is started.
                resetStatusCode()
                Clip.start(action.lifecycleOwner, this)
                transactionManager.initialize(action.lifecycleOwner)
                transactionManager.onStartTransactionListener()
                consume(UiPaymentProcess.Started)
            }
            // Each status the observer receives goes to validateActiveSessions.
            ActionPaymentProcess.ActiveSessionValidations -> Clip.addSessionObserver(sessionObserver)
            is ActionPaymentProcess.ValidateRequestSessionIntent -> {
                validateSessionIntent(action.activity, action.requestCode, action.resultCode, action.data)
            }
            is ActionPaymentProcess.ValidateUsePermissions -> handleInternalValidations(action.activity)
            ActionPaymentProcess.ScanReaders -> onScanReaders()
            is ActionPaymentProcess.CloseActivityWithError -> closeActivityWithError(action.activity)
            is ActionPaymentProcess.RequestPermissions -> {
                Clip.requestClipPermissions(action.fragment, PaymentUIConstants.REQUEST_CODE_CLIP_PERMISSIONS)
            }
            is ActionPaymentProcess.HandleOnPermissionResult -> {
                handleRequestPermissionsResult(action.requestCode, action.grantResults)
            }
            is ActionPaymentProcess.Destroy -> {
                // Detaches the session observer and reader-info watching from the closing
                // lifecycle.
                Clip.removeSessionObserver(sessionObserver)
                Clip.stopWatchingReaderInfo(action.lifecycleOwner)
            }
            is ActionPaymentProcess.ChangePaymentMethod -> {
                transactionManager.changePaymentMethod(action.newPaymentMethod)
            }
            ActionPaymentProcess.StartPayment -> startPayment()
            is ActionPaymentProcess.TipsSelected -> startPaymentWithTips(action.tips)
            is ActionPaymentProcess.ApplicationSelected -> {
                transactionManager.onAppIndexSelected(action.index)
            }
            is ActionPaymentProcess.InstallmentsSelected -> {
                transactionManager.provideInstallment(action.installment)
            }
            ActionPaymentProcess.CancelTransaction -> cancelTransaction()
            ActionPaymentProcess.ClearDialogs -> transactionManager.clearDialogErrors()
            ActionPaymentProcess.TryAgain -> tryAgain()
        }
    }

    /**
     * Called whenever a step succeeds. If the screen closes after that, closeActivityWithError
     * falls back to the default failure intent.
     */
    private fun resetStatusCode() {
        resultCode = null
        resultSubCode = null
    }

    /**
     * A null bundle changes nothing and emits nothing. A bundle without a payment shows an amount
     * of zero.
     */
    private fun getPaymentAmount(bundle: Bundle?) {
        bundle?.let {
            clipPayment = it.getParcelable("clip_payment_object_key")
            val amount = clipPayment?.amount ?: BigDecimal.ZERO
            consume(UiPaymentProcess.ShowAmount(amount))
        }
    }

    /**
     * Handles only REQUEST_CODE_SESSION results. With RESULT_OK, a User extra updates the session
     * status, while any other extra closes the screen with an error. An inner result code other
     * than OK is ignored. With RESULT_CANCELED, the screen closes with the returned error code,
     * using -1 when the code is missing and "" when the description is missing.
     */
    private fun validateSessionIntent(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        if (requestCode == PaymentUIConstants.REQUEST_CODE_SESSION) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                data.getIntExtra("clip_result_code", Activity.RESULT_CANCELED).let { sessionResp ->
                    if (sessionResp == Activity.RESULT_OK) {
                        data.getSerializableExtra("result_clip_user_data").let {
                            (it as? User)?.also { user ->
                                resetStatusCode()
                                Clip.updateSessionStatus(AuthStatus.Success(user))
                                consume(UiPaymentProcess.ValidSessionState)
                            } ?: run { closeActivityWithError(activity) }
                        }
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
                data.getIntExtra("clip_result_error", -1).let { errorCode ->
                    data.getStringExtra("clip_result_error_desc").also { desc ->
                        closeActivityWithCodeError(activity, errorCode, desc.orEmpty())
                    }
                }
            }
        }
    }

    /**
     * None asks Clip to refresh the token and Refreshing shows a loader. Success and Failed both
     * remove the observer, so later session changes are ignored by this screen.
     */
    private fun validateActiveSessions(status: AuthStatus) = when (status) {
        AuthStatus.None -> Clip.refreshTokenIfNeeded()
        AuthStatus.Refreshing -> {
            resetStatusCode()
            consume(UiPaymentProcess.ShowSessionLoader)
        }
        is AuthStatus.Success -> {
            resetStatusCode()
            Clip.removeSessionObserver(sessionObserver)
            consume(UiPaymentProcess.ValidSessionState)
        }
        is AuthStatus.Failed -> {
            Clip.removeSessionObserver(sessionObserver)
            // A connection failure shows the NO_INTERNET dialog but records CONNECTION_ERROR as
            // the code for the failure intent.
            if (status.reason == CONNECTION_ERROR) {
                resultCode = CONNECTION_ERROR
                consume(UiPaymentProcess.ShowErrorDialog(NO_INTERNET, null))
            } else {
                resultCode = INVALID_ACCESS_TOKEN
                consume(UiPaymentProcess.SessionError)
            }
        }
    }

    /**
     * The checks run in a fixed order: permissions, amount, network, then GPS. The first failure
     * stops the chain, and each failure records its own resultCode. isAmountValid shows its dialog
     * itself.
     */
    private fun handleInternalValidations(activity: Activity) {
        if (!hasPermissions()) {
            resultCode = BLUETOOTH_MISSING_PERMISSIONS
            return consume(UiPaymentProcess.MissingPermissions)
        }
        if (!isAmountValid()) return
        if (!activity.isConnectedToNetwork()) {
            resultCode = NO_INTERNET
            // The !! holds because resultCode was assigned on the line above.
            return consume(UiPaymentProcess.ShowErrorDialog(resultCode!!, null))
        }
        checkGPSConnection(activity)
    }

    private fun hasPermissions(): Boolean = Clip.hasPermissions()

    private fun isAmountValid(): Boolean {

        // A missing amount or one below the minimum yields MIN_AMOUNT, and one above the maximum
        // yields MAX_AMOUNT. An amount exactly equal to either bound passes, because the
        // comparisons are strict.
        val validation = clipPayment?.amount.let {
            if (it == null || it < PaymentUIConstants.CLIP_MIN_AMOUNT) MIN_AMOUNT else {
                val isAboveMax = it > PaymentUIConstants.CLIP_MAX_AMOUNT
                if (isAboveMax) MAX_AMOUNT else null
            }
        }

        return validation?.let {
            resultCode = it
            consume(UiPaymentProcess.ShowErrorDialog(it, null))
            false
        } ?: true
    }

    /**
     * The screen returns RESULT_OK even on failure; the failure is carried inside the intent.
     * Without a recorded resultCode, the default failure intent is sent.
     */
    private fun closeActivityWithError(activity: Activity) {
        val failureResponse = resultCode?.let { code ->
            StatusCode.failureIntent(
                code,
                (resultSubCode as? SubStatusCode)?.message
            )
        } ?: StatusCode.failureIntent()
        activity.setResult(Activity.RESULT_OK, failureResponse)
        activity.finish()
    }

    /**
     * WaitingForLocation is emitted once the GPS check task completes, whatever its outcome. On
     * success, the location observer is registered only when there are no observers, or none is
     * active, so repeated checks do not stack observers. The activity must be a LifecycleOwner, or
     * the cast throws.
     */
    private fun checkGPSConnection(activity: Activity) {
        locationSettings.isGpsAvailableTask(locationRequest)
            .also {
                it.continueWith { consume(UiPaymentProcess.WaitingForLocation) }
                it.addOnSuccessListener {
                    if (!locationProvider.locationStatus.hasObservers() ||
                        !locationProvider.locationStatus.hasActiveObservers()
                    ) {
                        locationProvider.locationStatus.observe(
                            activity as LifecycleOwner,
                            Observer {
                                handleLocationResult(it)
                            })
                    }
                    locationProvider.getCurrentLocation()
                }
                it.addOnFailureListener {
                    resultCode = NO_GPS_SIGNAL
                    consume(UiPaymentProcess.ShowErrorDialog(NO_GPS_SIGNAL, null))
                }
            }
    }

    /**
     * A success stores the location, clears the error codes and moves the UI on to waiting for the
     * reader. NotAuthorized asks for permissions without recording a code, and error types not
     * matched here are ignored.
     */
    internal fun handleLocationResult(result: Result<Location, TerminalError.Location>) {
        when (result) {
            is Result.Success -> {
                resetStatusCode()
                location = result.result
                consume(UiPaymentProcess.WaitingForReader)
            }
            is Result.Failed -> {
                when (result.error) {
                    TerminalError.Location.NotAuthorized -> {
                        consume(UiPaymentProcess.MissingPermissions)
                    }
                    TerminalError.Location.Other -> {
                        resultCode = NO_GPS_SIGNAL
                        consume(UiPaymentProcess.ShowErrorDialog(NO_GPS_SIGNAL, null))
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Passes the raw code and description straight into the failure intent. Like
     * closeActivityWithError, it reports them under RESULT_OK.
     */
    private fun closeActivityWithCodeError(activity: Activity, statusCode: Int, statusDesc: String) {
        StatusCode.failureIntent(statusCode, statusDesc).let {
            activity.setResult(Activity.RESULT_OK, it)
            activity.finish()
        }
    }

    // Handles the result of the permission request
    private fun handleRequestPermissionsResult(requestCode: Int, grantResults: List<Int>) {
        // Counts the granted entries against all entries. An empty grantResults list therefore
        // counts as fully granted, since 0 equals 0.
        if (requestCode == PaymentUIConstants.REQUEST_CODE_CLIP_PERMISSIONS) {
            val granted = grantResults.filter { it == PackageManager.PERMISSION_GRANTED }
            if (granted.size == grantResults.size) {
                resetStatusCode()
                consume(UiPaymentProcess.PermissionsGranted)
            } else {
                resultCode = PERMISSIONS_DECLINED
                consume(UiPaymentProcess.ShowErrorDialog(PERMISSIONS_DECLINED, null))
            }
        }
    }

    private fun startPayment() {
        location?.let {

            // If a card is already awaited, this only re-emits WaitingForCard, so a repeated
            // StartPayment does not start a second transaction.
            val waitingForCard = transactionManager.isWaitingForCard()

            if (waitingForCard) {
                waitingForCard()
                return
            }

            val payment = clipPayment
            // With tips enabled and none chosen yet, the user is asked for a tip first. Without
            // tips, the plain payment starts. With a stored tip, the tipped payment is restarted.
            if (payment != null && payment.isTipsAvailable && tempTips == null) {
                consume(
                    UiPaymentProcess.RequestForTips(
                        payment.amount,
                        payment.roundTipsType
                    )
                )
            } else if (tempTips == null) {
                waitingForCard()
                transactionManager.startPayment(clipPayment!!, location!!)
            } else {
                waitingForCard()
                startPaymentWithTips(tempTips!!)
            }
        }
    }

    /**
     * Pay-with-points defaults to true when there is no payment. The transaction manager is passed
     * along so the card screen can work with it directly.
     */
    private fun waitingForCard() {
        consume(
            UiPaymentProcess.WaitingForCard(
                readerInfo,
                clipPayment?.isPayWithPointsAvailable ?: true,
                transactionManager
            )
        )
    }

    /**
     * Requires both clipPayment and location to be set, or the !! dereferences throw.
     * BigDecimal.plus returns a new value, so clipPayment.amount stays the base amount. For
     * example, a base of 100 with a tip of 10 displays 110, and picking another tip later adds to
     * 100, not 110.
     */
    private fun startPaymentWithTips(tip: Tip) {
        tempTips = tip
        val tipAmount = tip.tipAmount(clipPayment!!.amount)

        //New updated Amount - Transaction Details and Transaction Manager
        clipPayment!!.amount.plus(tipAmount).also(::setAmount)
        transactionManager.startPaymentWithTips(tempTips!!, clipPayment!!, location!!)
    }

    private fun setAmount(amount: BigDecimal) {
        consume(UiPaymentProcess.UpdateAmount(amount))
    }

    /**
     * Resets the displayed amount to the base amount without the tip. If tips are available, a new
     * tip is requested; otherwise the manager retries while the UI waits for the card.
     */
    private fun tryAgain() {
        resetStatusCode()
        setAmount(clipPayment!!.amount)
        clipPayment?.takeIf { it.isTipsAvailable }?.also {
            consume(
                UiPaymentProcess.RequestForTips(
                    it.amount,
                    it.roundTipsType
                )
            )
        } ?: run {
            waitingForCard()
            transactionManager.tryAgain()
        }
    }

    /**
     * A cancel is ignored once the payment has finished or is waiting for a signature.
     */
    private fun cancelTransaction() {
        val lastTerminalStatus = transactionManager.lastTerminalStatus
        if (lastTerminalStatus is TerminalState.PaymentFinished ||
            lastTerminalStatus is TerminalState.GetSignature) return
        transactionManager.cancelTransaction()
    }

    /** Implements ConnectionListener **/
    override fun enablingBluetooth() { }

    override fun onConnectingDevice() {
        consume(UiPaymentProcess.ConnectingToDevice)
    }

    /**
     * Only clears the error codes. The reader UI state follows from onDeviceInfoUpdated.
     */
    override fun onDeviceConnected(battery: Double) {
        resetStatusCode()
    }

    override fun onDeviceInfoUpdated(readerInfo: ReaderInfo) {
        // Reader info arriving while Clip is not connected is discarded rather than shown.
        if (Clip.connectionStatus() is ReaderConnectionStatus.Connected) {
            this.readerInfo = readerInfo
            consume(UiPaymentProcess.WaitingForReader)
        } else this.readerInfo = null
    }

    /**
     * Every connection error is recorded as the result code, and the pending transaction is
     * cleared before the UI reacts. Error types not listed below change only those two things.
     */
    override fun onError(errorType: Connection) {
        resultCode = errorType
        transactionManager.clearTransaction()
        when (errorType) {
            BLUETOOTH_UNAVAILABLE -> {
                consume(UiPaymentProcess.NoBluetoothAvailable)
            }
            BLUETOOTH_MISSING_PERMISSIONS -> {
                consume(UiPaymentProcess.MissingPermissions)
            }
            DEVICE_CONNECTION_LOST -> {
                readerInfo = null
                consume(UiPaymentProcess.DeviceConnectionLost)
            }
            DEVICE_FAILED_TO_CONNECT -> {
                // The dialog receives the attempt count before it is incremented.
                consume(UiPaymentProcess.FailedToConnectDevice(connectionFailedAttempts++))
            }
            // A scan that finds nothing is reported as an empty scan result, through the same path
            // as a normal scan.
            NO_DEVICES_FOUND -> onScanFinished(arrayListOf()) // Handle ScanReaders
            else -> { }
        }
    }

    override fun onScanFinished(foundDevices: List<BluetoothDevice>) {
        consume(UiPaymentProcess.ScanFinished(foundDevices))
    }

    override fun onSearchingDevices() {
        consume(UiPaymentProcess.SearchingDevices)
    }
    /** Implements Transaction Listener **/

    override fun onWaitingForCard() {
        // Progress callbacks from the transaction manager clear the error codes, so the failure
        // intent only ever reflects the latest error.
        resetStatusCode()
        waitingForCard()
    }

    override fun onSelectCardApplications(applications: List<String>) {
        resetStatusCode()
        consume(UiPaymentProcess.SelectCardApplications(applications))
    }

    override fun onWaitingForPIN() {
        resetStatusCode()
        consume(UiPaymentProcess.WaitingForPIN)
    }

    override fun onProcessing() {
        resetStatusCode()
        consume(UiPaymentProcess.Processing)
    }

    override fun onSelectInstallments(installments: Array<Installment>) {
        resetStatusCode()
        consume(UiPaymentProcess.SelectInstallments(installments.asList()))
    }

    override fun onProcessingPayment() {
        resetStatusCode()
        consume(UiPaymentProcess.ProcessingPayment)
    }

    /**
     * Polling and reconnection updates leave any recorded error codes in place.
     */
    override fun onProcessingPolling() = consume(UiPaymentProcess.ProcessingPolling)

    override fun onProcessingAttemptReconnection() {
        consume(UiPaymentProcess.ProcessingAttemptReconnection)
    }

    override fun onPaymentFinished(
        paymentTransaction: PaymentTransaction,
        invoiceId: String?,
        isBasicPayment: Boolean
    ) {
        consume(
            UiPaymentProcess.PaymentFinished(
                paymentTransaction,
                invoiceId,
                isBasicPayment
            )
        )
    }

    override fun showSignature(
        transaction: Transaction?,
        paymentTransaction: PaymentTransaction,
        isBasicPayment: Boolean
    ) {
        consume(UiPaymentProcess.ShowSignature(transaction, paymentTransaction, isBasicPayment))
    }

    override fun onTransactionCancelled() {
        consume(UiPaymentProcess.TransactionCanceled)
    }

    /**
     * Stores the transaction error and its sub-status so that closeActivityWithError can include
     * both in the failure intent.
     */
    override fun onError(errorType: StatusCode.Transaction, subStatus: PaymentSubStatus?) {
        resultCode = errorType
        resultSubCode = subStatus
        consume(UiPaymentProcess.ShowErrorDialog(errorType, subStatus))
    }

    /** Implement ClipSDKReaderConnectionActionListener **/
    override fun onConnectToReader(device: BluetoothDevice) {
        // Passes the currently saved device limits along with the selected device.
        Clip.connectToDevice(device, deviceLimits)
    }

    override fun onScanReaders() {
        Clip.scanForReaders()
    }

    override fun onCallCustomerHappiness() {
        intentAction.launchCallIntent("5550100000")
    }

    override fun onEmailCustomerHappiness() {
        intentAction.launchEmailIntent("support@mail.example")
    }
}
