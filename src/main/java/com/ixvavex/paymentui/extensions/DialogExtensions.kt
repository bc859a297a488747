/*
 * Preset a ClipSDKDialog.Builder for common payment-flow errors. Each function sets the title, the
 * body and the button labels, then wires button clicks to an ErrorDialogsDelegate, which either
 * retries through tryAgain or leaves the flow through back. All of them return the same builder,
 * so callers can chain more settings before building. The location and permission dialogs turn
 * auto-dismiss off and close themselves before opening settings. The timeout and network dialogs
 * offer retry and cancel only when a delegate is passed; otherwise they show a single OK button.
 */
package com.ixvavex.paymentui.extensions

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ShareCompat
import com.ixvavex.common_ui.dialogs.ClipSDKDialog
import com.ixvavex.common_ui.extensions.deviceCanMakePhoneCalls
import com.ixvavex.common_ui.extensions.openSettings
import com.ixvavex.paymentui.R
import com.ixvavex.paymentui.device.ClipDevice
import com.ixvavex.paymentui.extensions.components.ErrorDialogsDelegate

/**
 * With auto-dismiss off, the click handler must close the dialog itself before handing off to
 * openSettings.
 */
fun ClipSDKDialog.Builder.noGpsDetectedError(): ClipSDKDialog.Builder = apply {
    autoDismiss(false)
    setTitle(R.string.clip_sdk_uh_oh)
    setContent(R.string.clip_sdk_location_not_found_body)
    positiveText(R.string.clip_sdk_go_to_settings)
    onPositiveClick { dialog: AlertDialog ->
        dialog.dismiss()
        context.openSettings(101)
    }
}

/**
 * Same settings path as the GPS dialog, plus a cancel button that closes the dialog and returns
 * control through delegate.back().
 */
fun ClipSDKDialog.Builder.permissionsDeniedDialog(delegate: ErrorDialogsDelegate): ClipSDKDialog.Builder = apply {
    autoDismiss(false)
    setTitle(R.string.clip_sdk_uh_oh)
    setContent(R.string.clip_sdk_general_permissions_denied_error)
    positiveText(R.string.clip_sdk_go_to_settings)
    onPositiveClick { dialog: AlertDialog ->
        dialog.dismiss()
        context.openSettings(101)
    }
    negativeText(R.string.clip_sdk_cancel)
    onNegativeClick { dialog: AlertDialog ->
        dialog.dismiss()
        delegate.back()
    }
}

fun ClipSDKDialog.Builder.genericPaymentError(delegate: ErrorDialogsDelegate): ClipSDKDialog.Builder {
    setTitle(R.string.clip_sdk_payment_error_title)
    setContent(R.string.clip_sdk_payment_error_message)
    positiveText(R.string.clip_sdk_try_again)
    // This function leaves auto-dismiss unchanged, so neither handler closes the dialog itself.
    onPositiveClick {
        delegate.tryAgain()
    }
    negativeText(R.string.clip_sdk_cancel_transaction)
    onNegativeClick {
        delegate.back()
    }
    return this
}

fun ClipSDKDialog.Builder.timeOutError(delegate: ErrorDialogsDelegate? = null): ClipSDKDialog.Builder {
    setTitle(context.getText(R.string.clip_sdk_uh_oh))
    setContent(context.getText(R.string.clip_sdk_payment_timeout_error))
    // With a delegate, retry and cancel-transaction buttons are added, and cancel calls back()
    // before dismissing. Without one (the default null), the elvis branch adds only an OK button
    // with no click handler.
    delegate?.let { err ->
        positiveText(context.getText(R.string.clip_sdk_try_again))
        onPositiveClick {
            err.tryAgain()
        }
        negativeText(context.getText(R.string.clip_sdk_cancel_transaction))
        onNegativeClick {
            err.back()
            it.dismiss()
        }
    } ?: positiveText(context.getText(R.string.clip_sdk_ok))
    return this
}

fun ClipSDKDialog.Builder.networkError(delegate: ErrorDialogsDelegate? = null): ClipSDKDialog.Builder {
    setTitle(context.getText(R.string.clip_sdk_network_error))
    setContent(context.getText(R.string.clip_sdk_network_error_message))
    // Same button layout as timeOutError; only the title and message texts differ.
    delegate?.let { err ->
        positiveText(context.getText(R.string.clip_sdk_try_again))
        onPositiveClick {
            err.tryAgain()
        }
        negativeText(context.getText(R.string.clip_sdk_cancel_transaction))
        onNegativeClick {
            err.back()
            it.dismiss()
        }
    } ?: positiveText(context.getText(R.string.clip_sdk_ok))
    return this
}

fun ClipSDKDialog.Builder.limitCheckFailureError(delegate: ErrorDialogsDelegate): ClipSDKDialog.Builder {
    setTitle(R.string.clip_sdk_limit_check_failed_title)
    setContent(R.string.clip_sdk_limit_check_failed_non_phone_message)
    positiveText(R.string.clip_sdk_email)
    // The call button exists only on devices that can place calls, so the negative handler below
    // can fire only there.
    if (context.deviceCanMakePhoneCalls()) {
        negativeText(R.string.clip_sdk_call_now)
    }

    neutralText(R.string.clip_sdk_cancel)

    onNeutralClick {
        delegate.back()
    }

    onPositiveClick {
        // ShareCompat.IntentBuilder.from needs an Activity. With any other context no email
        // chooser opens, but back() still runs.
        if (context is Activity) {
            ShareCompat.IntentBuilder.from(context)
                .setType("message/rfc822")
                .addEmailTo("support@payments.example")
                .startChooser()
        }
        delegate.back()
    }

    onNegativeClick {
        // Dials the fixed support number through ClipDevice, then leaves the flow.
        ClipDevice.makePhoneCall("5550000000", context)
        delegate.back()
    }

    return this
}
