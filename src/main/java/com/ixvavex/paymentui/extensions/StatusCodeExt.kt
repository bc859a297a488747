/*
 * Builds the result Intents handed back to a caller as an activity result, all using the same
 * fixed extra keys. The failure builders mark the result RESULT_CANCELED and attach an error code,
 * a description and an optional message. The success builders mark it RESULT_OK and attach a
 * payload only when one is given.
 */
package com.ixvavex.paymentui.extensions

import android.app.Activity
import android.content.Intent
import com.ixvavex.common.StatusCode
import com.ixvavex.payments.extensions.toClipTransaction
import com.ixvavex.payments.models.Transaction
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentInfo
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentInfoResponse

/**
 * Defaults to the user-cancel code. The code and description come from the ClipError's code and
 * fullName, and a null message is still put as an extra.
 */
fun StatusCode.failureIntent(
    code: StatusCode.ClipError = StatusCode.Canceled.CANCELED_BY_USER,
    message: String? = null
): Intent {
    val resultIntent = Intent()
    resultIntent.putExtra("clip_result_code", Activity.RESULT_CANCELED)
    resultIntent.putExtra("clip_result_error", code.code)
    resultIntent.putExtra("clip_result_error_desc", code.fullName)
    resultIntent.putExtra("clip_result_error_message", message)

    return resultIntent
}

/**
 * Sets the same extras as the overload above, but takes a raw code and description instead of a
 * ClipError value.
 */
fun StatusCode.failureIntent(code: Int, desc: String, message: String? = null): Intent {
    val resultIntent = Intent()
    resultIntent.putExtra("clip_result_code", Activity.RESULT_CANCELED)
    resultIntent.putExtra("clip_result_error", code)
    resultIntent.putExtra("clip_result_error_desc", desc)
    resultIntent.putExtra("clip_result_error_message", message)

    return resultIntent
}

fun StatusCode.successfulTransaction(transaction: Transaction?): Intent {
    val resultIntent = Intent()
    resultIntent.putExtra("clip_result_code", Activity.RESULT_OK)
    // A null transaction yields an Intent that holds only the RESULT_OK code and no payment data.
    transaction?.run {
        val trxData = toClipTransaction()
        resultIntent.putExtra("clip_payment_data", trxData)
    }

    return resultIntent
}

fun StatusCode.successfulRemotePayment(remotePaymentInfo: RemotePaymentInfoResponse?): Intent {
    val resultIntent = Intent()
    resultIntent.putExtra("clip_result_code", Activity.RESULT_OK)
    // The response's fields are copied into a RemotePaymentInfo, and a null response leaves only
    // the result code.
    remotePaymentInfo?.run {
        val paymentData =
            RemotePaymentInfo(amount, message, customerEmail, requestCode, status, createdDate, dueDate, link)
        resultIntent.putExtra("clip_remote_payment_data", paymentData)
    }

    return resultIntent
}
