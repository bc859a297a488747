/*
 * View model for a send-receipt screen that answers actions passed to dispatch: it reads the
 * receipt type from a Bundle, loads the transaction detail through ClipHistory, checks email and
 * phone input, sends the receipt by email and/or SMS through ClipSendReceipt, and finishes the
 * Activity with the transaction as its result. The listener callbacks are turned into a done
 * callback or into suspend functions that return an error flag. The type and transactionDetail
 * fields carry state between actions. GetDetail fills both, Send reads type, and CloseActivity
 * reads transactionDetail, fetching it again if it is still null.
 */
package com.ixvavex.paymentui.views.receipt

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.LiveData
import com.ixvavex.common.StatusCode
import com.ixvavex.common.extensions.bgThread
import com.ixvavex.common.extensions.uiThread
import com.ixvavex.common_ui.arch.ActionState
import com.ixvavex.common_ui.arch.ScopedViewModel
import com.ixvavex.payments.history.client.ClipHistory
import com.ixvavex.payments.history.client.ClipHistoryListener
import com.ixvavex.payments.history.client.ClipSendReceipt
import com.ixvavex.payments.models.transaction.ClipTransaction
import com.ixvavex.paymentui.extensions.isEmail
import com.ixvavex.paymentui.extensions.isPhoneNumber
import com.ixvavex.paymentui.extensions.successfulTransaction
import java.math.BigDecimal
import java.util.TimeZone
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class ClipSDKSendReceiptViewModel(uiDispatcher: CoroutineDispatcher) :
    ScopedViewModel<UiSendReceipt>(uiDispatcher) {

    /**
     * Stays null until a detail fetch succeeds, and a success that delivers a null response also
     * leaves it null. A failed fetch keeps the earlier value, and closeActivity branches on
     * whether it is null.
     */
    private var transactionDetail: ClipTransaction? = null
    /**
     * The GetDetail action replaces this with the value from the Bundle. Until then, the Send
     * action and getReceiptId work on this default.
     */
    var type: ReceiptType = ReceiptType.Send("", BigDecimal.ZERO, "", true)

    init {
        initScope()
    }

    override val uiState: LiveData<UiSendReceipt> get() = mUIState

    /**
     * The Send branch casts type, so it needs type to be a ReceiptType.Send, otherwise the cast
     * throws.
     */
    override fun dispatch(action: ActionState) {
        when (action) {
            is ActionSendReceipt.GetDetail -> getTransactionDetail(action.bundle)
            is ActionSendReceipt.Validate -> reduceValidateReceipt(action)
            is ActionSendReceipt.Send -> sendBasicReceipt(
                action.email,
                action.phone,
                (type as ReceiptType.Send).paymentId
            )
            is ActionSendReceipt.CloseActivity -> closeActivity(action.activity, action.receiptSent)
        }
    }

    /**
     * A null Bundle returns here: type keeps its value and nothing is consumed or fetched.
     */
    private fun getTransactionDetail(args: Bundle?) {
        args ?: return

        this.type = args.getSerializable("clip_receipt_type_key") as ReceiptType.Send
        // ShowDetail is consumed twice: once at once from the Bundle data, and again when the
        // fetch ends, whether it succeeded or failed.
        consume(UiSendReceipt.ShowDetail(type))
        getTransactionDetail {
            consume(UiSendReceipt.ShowDetail(type))
        }
    }

    /**
     * Each path calls done exactly once: after a successful fetch, after an error, or at once when
     * there is no receipt id.
     */
    private fun getTransactionDetail(done: () -> Unit = {}) {
        // If no receipt id can be derived from type, nothing is fetched and done is called.
        type.getReceiptId()?.let { clipTransactionId ->
            val timeZone: String = TimeZone.getDefault().id
            ClipHistory.detail(
                clipTransactionId,
                timeZone,
                object : ClipHistoryListener.OnDetailSuccessListener {
                    override fun onDetailSuccess(response: ClipTransaction?) {
                        transactionDetail = response
                        done()
                    }
                },
                object : ClipHistoryListener.OnErrorListener {
                    override fun onError(error: StatusCode.ClipError) {
                        done()
                    }
                })
        } ?: done()
    }

    private fun reduceValidateReceipt(action: ActionSendReceipt.Validate) {
        val isEmailActive = action.emailActive
        val isPhoneActive = action.phoneActive
        val emailError: FieldError = if (isEmailActive) getEmailError(action.email) else FieldError.NoError
        val phoneError: FieldError = if (isPhoneActive) getPhoneNumberError(action.phone) else FieldError.NoError


       // When both fields are off, the state returns to Initial whatever text they hold.
       if(!isEmailActive && !isPhoneActive){
            consume(UiSendReceipt.Initial)
       } else if(emailError == FieldError.NoError && phoneError == FieldError.NoError){
            consume(UiSendReceipt.FormReady(action.phone, action.email))
        } else {
            consume(
                UiSendReceipt.EmailPhoneError(
                    emailError = emailError,
                    phoneError = phoneError,
                )
            )
        }

    }

    // Resumes with true when sending failed.
    private suspend fun sendEmail(email:String?, paymentId: String?): Boolean {
        // The caller stays suspended until one of the two listeners calls resume. A null paymentId
        // or email is sent as an empty string.
        return suspendCancellableCoroutine { cont ->
            ClipSendReceipt.sendReceiptByEmail(
                paymentId.orEmpty(),
                email.orEmpty(),
                object : ClipHistoryListener.OnSendReceiptEmailSuccessListener {
                    override fun onSendReceiptEmailSuccess() {
                        cont.resume(false)
                    }
                },
                object : ClipHistoryListener.OnErrorListener {
                    override fun onError(error: StatusCode.ClipError) {
                        cont.resume(true)
                    }
                })
        }
    }
    // Resumes with true when sending failed.
    private suspend fun sendPhone(phone: String?, paymentId: String?): Boolean {
        // Works like sendEmail, but over SMS with its own success listener.
        return suspendCancellableCoroutine { cont ->
            ClipSendReceipt.sendReceiptBySMS(
                paymentId.orEmpty(),
                phone.orEmpty(),
                object : ClipHistoryListener.OnSendReceiptSMSSuccessListener {
                    override fun onSendReceiptSMSSuccess() {
                        cont.resume(false)
                    }
                },
                object : ClipHistoryListener.OnErrorListener {
                    override fun onError(error: StatusCode.ClipError) {
                        cont.resume(true)
                    }
                })
        }
    }

    private fun getPhoneNumberError(phoneNumber: String?): FieldError =
        when {
            // A null or whitespace-only value gives Blank, so the format check only sees non-blank
            // text.
            phoneNumber.isNullOrBlank() -> FieldError.Blank
            !phoneNumber.isPhoneNumber() -> FieldError.Invalid
            else -> FieldError.NoError
        }

    private fun getEmailError(email: String?): FieldError =
        when {
            // Same order as for the phone: Blank takes priority over Invalid.
            email.isNullOrBlank() -> FieldError.Blank
            !email.isEmail() -> FieldError.Invalid
            else -> FieldError.NoError
        }

    private fun closeActivity(activity: Activity, receiptSent: Boolean) {
        if(transactionDetail != null){
            consume(UiSendReceipt.HideLoading)
            val intentWithTransaction = Intent()
            // RESULT_OK is set twice: as the Activity result code and as the clip_result_code
            // extra, next to the transaction under clip_payment_data.
            intentWithTransaction.putExtra("clip_result_code", Activity.RESULT_OK)
            intentWithTransaction.putExtra("clip_payment_data", transactionDetail)
            activity.setResult(Activity.RESULT_OK, intentWithTransaction);
            activity.finish()
        } else {
            consume(UiSendReceipt.ShowLoading)
            // When the detail is not loaded yet, this fetches it and retries closeActivity on
            // completion. If the detail is still null afterwards, the activity finishes with the
            // successful result without the transaction.
            getTransactionDetail{
                if (transactionDetail != null) {
                    // On this second call transactionDetail is not null, so it takes the first
                    // branch and does not recurse further.
                    closeActivity(activity, receiptSent)
                } else {
                    consume(UiSendReceipt.HideLoading)
                    activity.setResult(Activity.RESULT_OK, StatusCode.successfulTransaction(null))
                    activity.finish()
                }
            }
        }
    }

    private fun sendBasicReceipt(email: String?, phone: String?, paymentId: String?) {
        CoroutineScope(bgThread).launch {
            val emailError = if(!email.isNullOrEmpty()) sendEmail(email, paymentId) else false
            val phoneError = if(!phone.isNullOrEmpty()) sendPhone(phone, paymentId) else false

            // The result is consumed from a coroutine on the uiThread dispatcher, after both sends
            // have ended.
            CoroutineScope(uiThread).launch {
                consume(UiSendReceipt.ProcessResult(emailError, phoneError))
            }
        }

    }
}
