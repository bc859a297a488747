/*
 * Clip is a singleton facade that sets up dependency injection for one backend environment, builds
 * a card reader manager and a payment terminal, and tracks login state in a LiveData. initialize
 * has to run first. Until then readerApi, readerManager and terminal are null, so every call that
 * goes through them does nothing or returns null or false. Login, refreshTokenIfNeeded and
 * updateSessionStatus all write to sessionStatus. On success they also push the token to Terminal
 * and refresh the merchant device configuration. Session observers are registered with
 * observeForever, so callers must remove them.
 */
package com.ixvavex.paymentui

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.ixvavex.authentication.AuthEnvironment
import com.ixvavex.authentication.client.ClipSession
import com.ixvavex.authentication.domain.User
import com.ixvavex.common.StatusCode
import com.ixvavex.payments.managers.MerchantDeviceConfigManager
import com.ixvavex.payments.models.CardBin
import com.ixvavex.payments.models.Location
import com.ixvavex.payments.models.RestrictionType
import com.ixvavex.payments.models.TerminalConsumerDetails
import com.ixvavex.payments.models.payment.external.CVV
import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.payments.models.payment.external.Payment
import com.ixvavex.payments.models.payment.external.PaymentMethod
import com.ixvavex.payments.models.payment.external.PaymentTransaction
import com.ixvavex.payments.models.payment.external.Signature
import com.ixvavex.payments.models.payment.external.Tip
import com.ixvavex.payments.models.payment.internal.cards.KeyedCard
import com.ixvavex.payments.terminal.PaymentEnvironment
import com.ixvavex.payments.terminal.Terminal
import com.ixvavex.payments.terminal.TerminalApi
import com.ixvavex.payments.terminal.TerminalStateListener
import com.ixvavex.paymentui.client.LoginListener
import com.ixvavex.paymentui.utils.AuthStatus
import com.ixvavex.terminal.TerminalError
import com.ixvavex.terminal.models.DeviceLimits
import com.ixvavex.terminal.reader.ConnectionListener
import com.ixvavex.terminal.reader.ConnectionState
import com.ixvavex.terminal.reader.ReaderApi
import com.ixvavex.terminal.reader.ReaderConnectionManager
import com.ixvavex.terminal.reader.ReaderConnectionStatus
import com.ixvavex.terminal.reader.ReaderManager
import com.ixvavex.payments.initPaymentSupportKoin
import com.ixvavex.authentication.initAuthenticationSupportKoin

object Clip {

    /**
     * These three fields are set only by buildTerminal. A second initialize replaces all of them.
     */
    private var readerApi: ReaderApi<*>? = null
    private var readerManager: ReaderConnectionManager? = null
    private var terminal: TerminalApi<*>? = null
    /**
     * Writes use postValue, so the new value reaches .value and observers later on the main
     * thread, not at once.
     */
    private val sessionStatus = MutableLiveData<AuthStatus>()
    private val terminalConsumerDetails: TerminalConsumerDetails by lazy {
        TerminalConsumerDetails(
            "2.0.0",
            "4",
            "com.ixvavex.sdk"
        )
    }
    /**
     * For example, a Pixel 7 on API 34 with Android 14 gives "Android:(Pixel 7; 34; 14)
     * App:(2.0.0; 4)". The version pair matches terminalConsumerDetails.
     */
    private val userAgent: String by lazy {
        "Android:" +
                "(" +
                Build.MODEL + "; " +
                Build.VERSION.SDK_INT + "; " +
                Build.VERSION.RELEASE +
                ") App:(2.0.0; 4)"
    }

    fun <T : ConnectionState> initialize(
        application: Application,
        reader: ReaderApi<T>,
        environment: Environment
    ) {
        // Each Environment value maps to the payment and authentication environment of the same
        // name. The when covers all three enum values, so adding one makes this fail to compile
        // until it is mapped.
        when (environment) {
            Environment.DEBUG -> {
                application.initPaymentSupportKoin(PaymentEnvironment.DEBUG)
                application.initAuthenticationSupportKoin(AuthEnvironment.DEBUG)
            }
            Environment.STAGING -> {
                application.initPaymentSupportKoin(PaymentEnvironment.STAGING)
                application.initAuthenticationSupportKoin(AuthEnvironment.STAGING)
            }
            Environment.PRODUCTION -> {
                application.initPaymentSupportKoin(PaymentEnvironment.PRODUCTION)
                application.initAuthenticationSupportKoin(AuthEnvironment.PRODUCTION)
            }
        }
        // The terminal is built after Koin has been started for the chosen environment.
        buildTerminal(application.baseContext, reader)
        refreshTokenIfNeeded()
    }

    /**
     * On either outcome the session status is updated before the caller's listener runs. The
     * posted value may still reach observers after the listener returns.
     */
    fun login(email: String, password: String, loginListener: LoginListener) {
        ClipSession.login(email, password, object : com.ixvavex.authentication.client.LoginListener {
            override fun onLoginSuccess(user: User) {
                updateSessionStatus(AuthStatus.Success(user))
                loginListener.onLoginSuccess()
            }

            override fun onLoginFailed(statusCode: StatusCode.ClipError) {
                updateSessionStatus(AuthStatus.Failed(statusCode))
                loginListener.onLoginFailed(statusCode)
            }
        })
    }

    fun refreshTokenIfNeeded() {
        // Observers see Refreshing before the callback arrives. If the callback brings neither a
        // user nor an error, the status stays Refreshing.
        sessionStatus.postValue(AuthStatus.Refreshing)
        ClipSession.requestActiveSession { user, e ->
            when {
                // An error takes priority over a user when both are present.
                e != null -> sessionStatus.postValue(AuthStatus.Failed(e))
                user != null -> {
                    updateAccessToken(user.authToken)
                    MerchantDeviceConfigManager.refreshConfiguration()
                    sessionStatus.postValue(AuthStatus.Success(user))
                }
            }
        }
    }

    /**
     * Builds the reader manager from the reader, keeps its connection manager for the reader calls
     * below, and creates the terminal with the same ReaderManager. It then sets the user agent and
     * resets the tracking id.
     */
    private fun <T : ConnectionState> buildTerminal(context: Context, reader: ReaderApi<T>) {
        readerApi = reader
        val builtReaderManager: ReaderManager<T> = reader.buildReaderManager(context)
        readerManager = builtReaderManager.readerConnectionManager
        terminal = Terminal.create(context, builtReaderManager, terminalConsumerDetails)
        Terminal.updateUserAgent(userAgent)
        terminal?.resetTrackingId()
    }

    fun getAccessToken(): String? {
        // Returns null unless the current status is Success. That includes while Refreshing and
        // when a Success has been posted but not yet dispatched.
        return (sessionStatus.value as? AuthStatus.Success)?.user?.authToken
    }

    fun registerNetworkLifecycleOwner(lifecycleOwner: LifecycleOwner) {
        Terminal.registerLifecycleOwner(lifecycleOwner)
    }

    /**
     * Removes the observer first, but only when some observer is active, and then re-adds it.
     * Because observeForever is not tied to a lifecycle, the caller must call
     * removeSessionObserver.
     */
    fun addSessionObserver(sessionObserver: Observer<AuthStatus>) {
        if (sessionStatus.hasActiveObservers()) {
            sessionStatus.removeObserver(sessionObserver)
        }
        sessionStatus.observeForever(sessionObserver)
    }

    fun removeSessionObserver(sessionObserver: Observer<AuthStatus>) {
        sessionStatus.removeObserver(sessionObserver)
    }

    fun updateSessionStatus(newStatus: AuthStatus) {
        // Success also pushes the token to Terminal and refreshes the merchant's device
        // configuration, matching what refreshTokenIfNeeded does.
        if (newStatus is AuthStatus.Success) {
            updateAccessToken(newStatus.user.authToken)
            MerchantDeviceConfigManager.refreshConfiguration()
        }
        sessionStatus.postValue(newStatus)
    }

    fun setCardBinRestriction(restrictionType: RestrictionType, restrictionList: List<CardBin>) {
        terminal?.setCardBinRestriction(restrictionType, restrictionList)
    }

    // Desactivar o activar contactless
    fun enableContactlessSupport(enabled: Boolean) {
        readerManager?.enableContactlessSupport(enabled)
    }

    fun start(lifecycleOwner: LifecycleOwner, connectionListener: ConnectionListener) {
        readerManager?.start(lifecycleOwner, connectionListener)
    }

    fun requestClipPermissions(fragment: Fragment, requestCode: Int) {
        readerManager?.requestClipPermissions(fragment, requestCode)
    }

    fun requestClipPermissions(activity: Activity, requestCode: Int) {
        readerManager?.requestClipPermissions(activity, requestCode)
    }

    fun stopWatchingReaderInfo(lifecycleOwner: LifecycleOwner) {
        readerManager?.stopWatchingReaderInfo(lifecycleOwner)
    }

    fun connectionStatus(): ReaderConnectionStatus? = readerManager?.connectionStatus()

    /**
     * Returns false before initialize, because there is no reader manager yet.
     */
    fun hasPermissions() = readerManager?.hasPermissions() ?: false

    fun connectToDevice(device: BluetoothDevice, deviceLimits: DeviceLimits) {
        readerManager?.connectToDevice(device, deviceLimits)
    }


    /**
     * Disconnecting is done by having the manager forget the connected device.
     */
    fun disconnectReader() {
        readerManager?.forgetConnectedDevice()
    }

    fun changeSleepMode(time: Int) {
        readerManager?.updateSleepMode(time)
    }

    fun scanForReaders() {
        readerManager?.scanForReaders()
    }

    fun isHighAccuracyRequired(): Boolean {
        // Returns false when no reader has been set.
        return readerApi?.isHighAccuracyRequired ?: false
    }

    /**
     * Returns true only if the reader reports that it handled the error. Before initialize it
     * returns false.
     */
    fun handleReaderError(error: TerminalError.Reader.Error): Boolean {
        return readerApi?.handleReaderError(error) ?: false
    }

    // Terminal

    fun provideInstallment(installment: Installment) {
        terminal?.provideInstallment(installment)
    }

    fun provideCardApplicationIndex(index: Int) {
        terminal?.provideCardApplicationIndex(index)
    }

    fun provideCard(card: KeyedCard) {
        terminal?.provideCard(card)
    }

    fun startPayment(payment: Payment, location: Location) {
        terminal?.start(payment, location)
    }

    fun provideCVV(cvv: CVV) {
        terminal?.provideCVV(cvv)
    }

    /**
     * If the terminal has not been built, done is never invoked.
     */
    fun cancel(done: (Boolean) -> Unit) {
        terminal?.cancel(done)
    }

    fun providePaymentMethod(method: PaymentMethod) {
        terminal?.providePaymentMethod(method)
    }

    /**
     * Returns null both before initialize and when the terminal has no current transaction.
     */
    fun currentTransaction(): PaymentTransaction? {
        return terminal?.currentTransaction()
    }

    /**
     * This asks the reader, not the terminal, whether PIN entry was bypassed. Before initialize it
     * returns false.
     */
    fun wasPinBypassed(error: TerminalError): Boolean {
        return readerApi?.wasPinBypassed(error) ?: false
    }

    fun subscribeToTerminal(terminalUpdate: TerminalStateListener) {
        terminal?.subscribeToTerminal(terminalUpdate)
    }

    fun unsubscribeFromTerminal(terminalUpdate: TerminalStateListener) {
        terminal?.unsubscribeFromTerminal(terminalUpdate)
    }

    fun provideTip(tip: Tip) {
        terminal?.provideTip(tip)
    }

    /**
     * This calls Terminal statically, so it works even before initialize has built the terminal
     * instance.
     */
    internal fun updateAccessToken(token: String) {
        Terminal.updateAccessToken(token)
    }

    fun provideSignature(signature: Signature) {
        terminal?.provideSignature(signature)
    }

    fun provideContinue(shouldContinue: Boolean) {
        terminal?.provideContinue(shouldContinue)
    }

}
