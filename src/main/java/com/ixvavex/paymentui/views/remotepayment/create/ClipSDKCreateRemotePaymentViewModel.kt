/*
 * Drives the screen that creates a remote payment request. The flow reads the amount from a Bundle
 * and checks it against a maximum, waits on Clip's session observer until the session succeeds or
 * fails, validates the customer email and the concept, then calls ClipRemotePayment.create and
 * turns each outcome into a UiCreateRemotePayment state. The resultCode field is shared across
 * these paths: each failure records its code there, and closeActivityWithError later reads it to
 * build the failure result returned to the caller. CreateRemotePayment needs ValidateAmount to
 * have run first, because with no amount it emits only Loading.
 */
package com.ixvavex.paymentui.views.remotepayment.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.ixvavex.authentication.domain.User
import com.ixvavex.common.StatusCode
import com.ixvavex.common_ui.arch.ActionState
import com.ixvavex.common_ui.arch.ScopedViewModel
import com.ixvavex.payments.PaymentConstants
import com.ixvavex.payments.remotepayment.client.ClipRemotePayment
import com.ixvavex.payments.remotepayment.client.ClipRemotePaymentListener
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentInfoResponse
import com.ixvavex.paymentui.Clip
import com.ixvavex.paymentui.PaymentUIConstants
import com.ixvavex.paymentui.extensions.failureIntent
import com.ixvavex.paymentui.extensions.isEmail
import com.ixvavex.paymentui.utils.AuthStatus
import com.ixvavex.paymentui.views.receipt.FieldError

import java.math.BigDecimal

import kotlinx.coroutines.CoroutineDispatcher

class ClipSDKCreateRemotePaymentViewModel(
    uiDispatcher: CoroutineDispatcher
) : ScopedViewModel<UiCreateRemotePayment>(uiDispatcher) {

    /**
     * Every assignment emits UpdateData, even when the value is unchanged or blank, so the view
     * can re-check the form.
     */
    var customerEmail: String? = null
        set(value) {
            field = value
            // emailEdited only ever becomes true here; setting the email back to blank leaves it
            // true.
            if (!field.isNullOrBlank()) {
                emailEdited = true
            }
            consume(UiCreateRemotePayment.UpdateData)
        }
    var paymentConcept: String? = null
        set(value) {
            field = value
            // Like emailEdited, conceptEdited stays true once any non-blank concept has been set.
            if (!field.isNullOrBlank()) {
                conceptEdited = true
            }
            consume(UiCreateRemotePayment.UpdateData)
        }

    var emailEdited = false
    var conceptEdited = false

    /**
     * Set only by validateAmount; createRemotePayment skips the request while this is null.
     */
    private var amount: BigDecimal? = null
    /**
     * Holds the most recent failure code from any path, so closing the screen reports the last
     * error seen. When it is null, the generic failure intent is used.
     */
    private var resultCode: StatusCode.ClipError? = null
    private var resultSubCode: StatusCode.PaymentSubStatus? = null

    override val uiState: LiveData<UiCreateRemotePayment>
        get() = mUIState

    /**
     * Observes the session status and validates each change.
     *
     * @see [addSessionObserver][com.ixvavex.paymentui.Clip.addSessionObserver]
     */
    private val sessionObserver: Observer<AuthStatus> = Observer {
        validateActiveSessions(it)
    }

    init {
        initScope()
    }

    val customerEmailError: FieldError?
        get() = when {
            customerEmail.isNullOrBlank() -> FieldError.Blank
            !customerEmail.isEmail() -> FieldError.Invalid
            else -> null
        }

    val conceptError: FieldError.Blank?
        get() = if (paymentConcept.isNullOrBlank()) FieldError.Blank else null

    /**
     * True only when both fields are non-blank and the email passes isEmail.
     */
    val isFormComplete: Boolean
        get() = customerEmailError == null && conceptError == null

    override fun dispatch(action: ActionState) {
        when (action) {
            is ActionCreateRemotePayment.ValidateAmount -> validateAmount(action.bundle)
            // The observer stays registered until validateActiveSessions sees a Success or Failed
            // status.
            ActionCreateRemotePayment.ActiveSessionValidations -> Clip.addSessionObserver(
                sessionObserver
            )
            is ActionCreateRemotePayment.ValidateRequestSessionIntent -> validateSessionIntent(
                action.activity,
                action.requestCode,
                action.resultCode,
                action.data
            )
            ActionCreateRemotePayment.CreateRemotePayment -> createRemotePayment()
            is ActionCreateRemotePayment.CloseActivity -> closeActivityWithError(action.activity)
        }
    }

    private fun validateAmount(bundle: Bundle?) {
        if (bundle != null) {
            // The amount is stored even when it is over the limit. The stored error code then goes
            // out with the result if the activity is closed.
            val value = bundle.getSerializable("clip_remote_payment_amount_key") as BigDecimal
            amount = value
            // The comparison goes through a double, so the limit check is not exact BigDecimal
            // arithmetic.
            if (value.toDouble() > PaymentConstants.REMOTE_PAYMENT_MAX_LIMIT) {
                resultCode = StatusCode.RemotePayment.REMOTE_PAYMENT_MAX_LIMIT_ERROR
                consume(UiCreateRemotePayment.ShowMaxLimitError)
            } else {
                consume(UiCreateRemotePayment.ShowAmount(value))
            }
        }
    }

    /**
     * Update the state of current user's validation against Clip SDK.
     */
    private fun validateActiveSessions(state: AuthStatus) {
        when {
            // None triggers a refresh and keeps the observer attached, so the refreshed status
            // arrives here as a later change.
            state == AuthStatus.None -> {
                Clip.refreshTokenIfNeeded()
            }
            state == AuthStatus.Refreshing -> {
                consume(UiCreateRemotePayment.ShowSessionLoader)
            }
            state is AuthStatus.Success -> {
                // Removing the observer on a terminal status means each session check settles only
                // once.
                Clip.removeSessionObserver(sessionObserver)
                consume(UiCreateRemotePayment.ValidSessionState)
            }
            state is AuthStatus.Failed -> {
                Clip.removeSessionObserver(sessionObserver)
                // A connection failure is shown as a retryable no-internet dialog. Any other
                // failure is treated as an invalid access token.
                if (state.reason == StatusCode.ServiceRequest.CONNECTION_ERROR) {
                    resultCode = StatusCode.ServiceRequest.CONNECTION_ERROR
                    consume(
                        UiCreateRemotePayment.ShowErrorDialog(
                            StatusCode.Validation.NO_INTERNET,
                            null
                        )
                    )
                } else {
                    resultCode = StatusCode.Session.INVALID_ACCESS_TOKEN
                    consume(UiCreateRemotePayment.SessionError)
                }
            }
        }
    }

    /**
     * Determine if authentication flow has been successful or not.
     */
    private fun validateSessionIntent(
        activity: Activity,
        requestCode: Int,
        resultCodeSDK: Int,
        data: Intent?
    ) {
        // 103 is the request code of the log-in flow
        if (requestCode == PaymentUIConstants.REQUEST_CODE_SESSION) {
            when {
                // Only results that carry data are handled. A result code with a null Intent falls
                // through both branches and does nothing.
                resultCodeSDK == Activity.RESULT_OK && data != null -> {
                    // A missing extra defaults to 0, which is not Activity.RESULT_OK (-1), so in
                    // that case nothing happens and the screen stays open.
                    val clipResultCode = data.getIntExtra("clip_result_code", 0)
                    if (clipResultCode == Activity.RESULT_OK) {
                        val user =
                            data.getSerializableExtra("result_clip_user_data") as? User
                        user?.let {
                            // A deserialized User marks the session as successful. A missing or
                            // wrongly typed user closes the screen with the recorded failure.
                            Clip.updateSessionStatus(AuthStatus.Success(user))
                        } ?: closeActivityWithError(activity)
                    }
                }
                resultCodeSDK == Activity.RESULT_CANCELED && data != null -> {
                    // When the extras are missing, the failure is forwarded with code -1 and an
                    // empty description.
                    val errorCode = data.getIntExtra("clip_result_error", -1)
                    val errorDesc = data.getStringExtra("clip_result_error_desc")
                    closeActivityWithCodeError(activity, errorCode, errorDesc ?: "")
                }
            }
        }
    }

    /**
     * Close the activity to notify the caller app that something has gone wrong.
     *
     * [StatusCode.ClipError] and [StatusCode.PaymentSubStatus] could be `null`, in which case
     * a default failure result is returned.
     */
    private fun closeActivityWithError(activity: Activity) {
        // The value is copied to a local so Kotlin can smart-cast the mutable property after the
        // null check.
        val resultCode = resultCode
        val intent = if (resultCode == null) {
            StatusCode.failureIntent()
        } else {
            StatusCode.failureIntent(
                resultCode,
                (resultSubCode as? StatusCode.SubStatusCode)?.message
            )
        }
        // The failure is sent with RESULT_OK, and the intent from failureIntent carries the error.
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }

    private fun closeActivityWithCodeError(
        activity: Activity,
        statusCode: Int,
        statusDesc: String
    ) {
        // Passes the SDK's raw error code and description straight through, without touching
        // resultCode.
        activity.setResult(Activity.RESULT_OK, StatusCode.failureIntent(statusCode, statusDesc))
        activity.finish()
    }

    /**
     * Create a remote payment to send to the intended customer email.
     *
     * @see [create][ClipRemotePayment.create]
     */
    private fun createRemotePayment() {
        // Loading is emitted before validation, so an incomplete form shows Loading and then
        // ShowGenerationError.
        consume(UiCreateRemotePayment.Loading)
        if (customerEmail != null && paymentConcept != null && isFormComplete) {
            // Local copies give stable non-null values that can be captured by the listener
            // callbacks.
            val _customerEmail = customerEmail
            val _paymentConcept = paymentConcept
            if (_customerEmail != null && _paymentConcept != null && amount != null) {
                ClipRemotePayment.create(
                    amount!!,
                    _paymentConcept,
                    _customerEmail,
                    object : ClipRemotePaymentListener.OnCreateSuccessListener {
                        override fun onCreateSuccess(response: RemotePaymentInfoResponse) {
                            consume(UiCreateRemotePayment.OpenRemotePaymentCreateInfo(response))
                        }
                    },
                    object : ClipRemotePaymentListener.OnErrorListener {
                        override fun onError(error: StatusCode.ClipError) {
                            // Any error code is stored before it is mapped. Codes not matched
                            // below emit no further state, but they are still reported if the
                            // activity closes.
                            resultCode = error
                            when (error) {
                                StatusCode.ServiceRequest.CONNECTION_ERROR -> {
                                    consume(UiCreateRemotePayment.NetworkError)
                                }
                                StatusCode.RemotePayment.REMOTE_PAYMENT_MAX_LIMIT_ERROR -> {
                                    consume(UiCreateRemotePayment.ShowMaxLimitError)
                                }
                                StatusCode.RemotePayment.REMOTE_PAYMENT_LIMIT_REACHED_ERROR -> {
                                    consume(UiCreateRemotePayment.ShowLimitReachedError)
                                }
                                StatusCode.RemotePayment.REMOTE_PAYMENT_GENERATION_ERROR -> {
                                    consume(UiCreateRemotePayment.ShowGenerationError)
                                }
                            }
                        }
                    }
                )
            }
        } else {
            // An incomplete form is reported with the same generation error as a failed request.
            resultCode =
                StatusCode.RemotePayment.REMOTE_PAYMENT_GENERATION_ERROR
            consume(UiCreateRemotePayment.ShowGenerationError)
        }
    }
}
