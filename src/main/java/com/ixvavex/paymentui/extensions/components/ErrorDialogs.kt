/*
 * Turns a failed transaction's status code, plus an optional payment decline sub-status, into a
 * configured ClipSDKDialog and shows it. showDialogForError creates the builder and hands it to
 * dialogForError, which picks a layout. A non-null sub-status always wins and gets a two-button
 * decline dialog; otherwise the error's StatusCode subtype is routed to one handler per family.
 * Each handler fills title, content and buttons on that single builder, ties clicks to
 * delegate.tryAgain or delegate.back, and builds it. A null result means nothing is shown.
 */
package com.ixvavex.paymentui.extensions.components

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.view.View
import com.google.android.gms.common.api.ResolvableApiException
import com.ixvavex.common.StatusCode
import com.ixvavex.common_ui.dialogs.ClipSDKDialog
import com.ixvavex.paymentui.Clip
import com.ixvavex.paymentui.R
import com.ixvavex.paymentui.extensions.genericPaymentError
import com.ixvavex.paymentui.extensions.limitCheckFailureError
import com.ixvavex.paymentui.extensions.networkError
import com.ixvavex.paymentui.extensions.noGpsDetectedError
import com.ixvavex.paymentui.extensions.permissionsDeniedDialog
import com.ixvavex.paymentui.extensions.timeOutError
import com.ixvavex.paymentui.extensions.locationIsHighAccuracyMode
import com.ixvavex.paymentui.managers.resolveLegacyLocationActivity
import com.ixvavex.paymentui.managers.resolveLocationActivation

/**
 * Holds no state of its own: every call gets a fresh builder from showDialogForError, and the
 * handlers change only that builder before building it.
 */
object ErrorDialogs {

    /**
     * Entry point for callers. The dismiss listener goes on the builder before any handler runs,
     * so it is attached whichever layout is chosen. When dialogForError returns null, the safe
     * call skips show and nothing appears.
     */
    fun showDialogForError(
        context: Context,
        error: StatusCode.Transaction,
        subStatus: StatusCode.PaymentSubStatus? = null,
        delegate: ErrorDialogsDelegate
    ) {
        dialogForError(ClipSDKDialog.Builder(context).apply {
            dismissListener { delegate.dismissed() }
        }, error, subStatus, delegate)?.show()
    }

    /**
     * Routes in two stages: sub-status first, then the error's subtype. Every path either returns
     * a built dialog or null; only the subtype stage can yield null.
     */
    private fun dialogForError(
        builder: ClipSDKDialog.Builder,
        error: StatusCode.Transaction,
        subStatus: StatusCode.PaymentSubStatus? = null,
        delegate: ErrorDialogsDelegate
    ): ClipSDKDialog? {
        // A non-null subStatus decides the dialog by itself, and error is then ignored. For
        // example, error Card.CARD_DECLINED with subStatus INSUFFICIENT_FUNDS shows the
        // insufficient-funds header and message, not the card-declined one. The let block always
        // returns from the function, so the run block below executes only when subStatus is null.
        subStatus?.let { status ->
            var message: String
            var header: String
            // Matches against StatusCode.SubStatusCode constants. Any sub-status without a branch
            // falls to else and gets the same generic decline text and payment error title as
            // GENERIC_DECLINE.
            when (status) {
                StatusCode.SubStatusCode.GENERIC_DECLINE -> {
                    message = builder.context.getString(R.string.clip_sdk_generic_decline)
                    header = builder.context.getString(R.string.clip_sdk_payment_error_title)
                }
                // Both issuer codes share one message and header, so callers see no difference
                // between them.
                StatusCode.SubStatusCode.RECEIVE_DECLINE_CALL_ISSUER, StatusCode.SubStatusCode.RECEIVE_DECLINE_CALL_ISSUER_2 -> {
                    message = builder.context.getString(R.string.clip_sdk_call_bank)
                    header = builder.context.getString(R.string.clip_sdk_unsuccessful_transaction_header)
                }
                StatusCode.SubStatusCode.INSUFFICIENT_FUNDS -> {
                    message = builder.context.getString(R.string.clip_sdk_insufficient_funds)
                    header = builder.context.getString(R.string.clip_sdk_insufficient_funds_header)
                }
                StatusCode.SubStatusCode.NO_CONN -> {
                    message = builder.context.getString(R.string.clip_sdk_bad_connection)
                    header = builder.context.getString(R.string.clip_sdk_unsuccessful_transaction_header)
                }
                StatusCode.SubStatusCode.MC_FALLBACK -> {
                    message = builder.context.getString(R.string.clip_sdk_ctls_mastercard_fallback)
                    header = builder.context.getString(R.string.clip_sdk_unsuccessful_transaction_header)
                }
                StatusCode.SubStatusCode.AMEX_MERCHANT_BLOCKED -> {
                    message = builder.context.getString(R.string.clip_sdk_payment_error_message_amex)
                    header = builder.context.getString(R.string.clip_sdk_declined_title)
                }
                else -> {
                    message = builder.context.getString(R.string.clip_sdk_generic_decline)
                    header = builder.context.getString(R.string.clip_sdk_payment_error_title)
                }
            }
            // Every sub-status case ends in the same try-again / cancel layout; only the header
            // and message strings vary.
            return handleDeclineCodeError(builder, message, header, delegate)
        } ?: run {
            // Each StatusCode family goes to its own handler. A subtype not listed here,
            // StatusCode.Transaction included, falls to else and gets no dialog.
            return when (error) {
                is StatusCode.Card -> this.handleCardError(builder, error, delegate)
                is StatusCode.LimitCheck -> this.handleLimitCheckError(builder, error, delegate)
                is StatusCode.Location -> this.handleLocationError(builder, error, delegate)
                is StatusCode.Payment -> this.handlePaymentError(builder, error, delegate)
                is StatusCode.Canceled -> this.handleTransactionError(builder, error, delegate)
                is StatusCode.Other -> this.handleOtherErrors(builder, error, delegate)
                is StatusCode.Validation -> this.handleAppValidationErrors(builder, error, delegate)
                else -> null
            }
        }
    }

    /**
     * Builds the decline layout used for all sub-statuses. The positive button retries through
     * delegate.tryAgain, and the negative one cancels through delegate.back.
     */
    private fun handleDeclineCodeError(
        builder: ClipSDKDialog.Builder,
        message: String,
        header: String,
        delegate: ErrorDialogsDelegate
    ): ClipSDKDialog? {
        builder.setTitle(header)
        builder.setContent(message)
        builder.positiveText(builder.context.getText(R.string.clip_sdk_try_again))
        builder.onPositiveClick { delegate.tryAgain() }
        builder.negativeText(builder.context.getText(R.string.clip_sdk_cancel_transaction))
        builder.onNegativeClick { delegate.back() }
        return builder.build()
    }

    /**
     * Every branch returns the same builder from apply except the resolvable GPS case, which
     * yields null. The trailing safe call then skips build, so no dialog is made for it.
     */
    private fun handleAppValidationErrors(
        builder: ClipSDKDialog.Builder,
        error: StatusCode.Validation,
        delegate: ErrorDialogsDelegate
    ): ClipSDKDialog? = when (error) {
        StatusCode.Validation.MAX_AMOUNT -> builder.apply {
            setTitle(context.getText(R.string.clip_sdk_sorry_ex))
            setContent(context.getText(R.string.clip_sdk_max_amount_payment_error_body))
            positiveText(context.getText(R.string.clip_sdk_ok))
            onPositiveClick { delegate.back() }
        }
        StatusCode.Validation.MIN_AMOUNT -> builder.apply {
            setTitle(context.getText(R.string.clip_sdk_sorry_ex))
            setContent(context.getText(R.string.clip_sdk_min_amount_payment_error_body))
            positiveText(context.getText(R.string.clip_sdk_ok))
            onPositiveClick { delegate.back() }
        }
        StatusCode.Validation.NO_INTERNET -> builder.apply {
            setTitle(context.getText(R.string.clip_sdk_network_error))
            setContent(context.getText(R.string.clip_sdk_network_error_message))
            positiveText(context.getText(R.string.clip_sdk_ok))
            onPositiveClick { delegate.back() }
        }
        StatusCode.Validation.NO_GPS_SIGNAL -> {
            // If the exception is a ResolvableApiException, the platform's resolution flow
            // replaces the dialog. Any other exception, null included, gets a manual dialog
            // instead. Its positive button opens location activation through the context and makes
            // no delegate call.
            when (val exception = error.exception) {
                is ResolvableApiException -> {
                    // The system resolution flow is shown instead of a dialog
                    exception.resolveLocationActivation(builder.context)
                    null
                }
                else -> builder.apply {
                    setTitle(context.getText(R.string.clip_sdk_uh_oh))
                    setContent(context.getText(R.string.clip_sdk_location_not_found_body))
                    positiveText(context.getText(R.string.clip_sdk_go_to_settings))
                    onPositiveClick { builder.context.resolveLegacyLocationActivity() }
                }
            }
        }
    }?.build()

    /**
     * TERMINAL_ERROR uses the generic payment dialog unchanged. INITIALIZATION_ERROR uses the same
     * dialog but with a back action on the positive button.
     */
    private fun handleOtherErrors(
        builder: ClipSDKDialog.Builder,
        error: StatusCode.Other,
        delegate: ErrorDialogsDelegate
    ): ClipSDKDialog? = when (error) {
        StatusCode.Other.TERMINAL_ERROR -> this.handleStateError(builder, delegate)
        StatusCode.Other.INITIALIZATION_ERROR -> this.handleInitializedError(builder, delegate)
    }

    /**
     * The onPositiveClick here comes after genericPaymentError has configured the builder, so it
     * is the last positive-click setting applied before build.
     */
    private fun handleInitializedError(
        builder: ClipSDKDialog.Builder,
        delegate: ErrorDialogsDelegate
    ): ClipSDKDialog? = builder.genericPaymentError(delegate).apply {
        onPositiveClick { delegate.back() }
    }.build()

    private fun handleStateError(
        builder: ClipSDKDialog.Builder,
        delegate: ErrorDialogsDelegate
    ): ClipSDKDialog? = builder.genericPaymentError(delegate).build()

    /**
     * No branch yields null, so build is called directly. Reader-side problems (process as chip,
     * unreadable card) retry through tryAgain. Interruptions, multiple cards and declines exit
     * through back. CARD_NOT_ACCEPTED offers both choices.
     */
    private fun handleCardError(
        builder: ClipSDKDialog.Builder,
        error: StatusCode.Card,
        delegate: ErrorDialogsDelegate
    ): ClipSDKDialog? = when (error) {
        StatusCode.Card.PROCESS_AS_CHIP -> builder.apply {
            setTitle(context.getText(R.string.clip_sdk_process_as_chip_title))
            setContent(context.getText(R.string.clip_sdk_process_as_chip_body_message))
            positiveText(context.getText(R.string.clip_sdk_ok))
            onPositiveClick { delegate.tryAgain() }
        }
        StatusCode.Card.NOT_CHIP_CARD, StatusCode.Card.CARD_INFO_ERROR, StatusCode.Card.MISSING_TRACK_INFORMATION -> builder.apply {
            setTitle(context.getText(R.string.clip_sdk_uh_oh))
            setContent(context.getText(R.string.clip_sdk_card_reader_error_message))
            positiveText(context.getText(R.string.clip_sdk_try_again))
            onPositiveClick { delegate.tryAgain() }
        }
        StatusCode.Card.INTERRUPTED -> builder.apply {
            setTitle(context.getText(R.string.clip_sdk_uh_oh))
            setContent(context.getText(R.string.clip_sdk_reader_interrupted_error))
            positiveText(context.getText(R.string.clip_sdk_ok))
            onPositiveClick { delegate.back() }
        }
        // The timeout layout comes entirely from the timeOutError extension, which gets the
        // delegate to wire its own buttons.
        StatusCode.Card.CARD_TIMEOUT -> builder.timeOutError(delegate)
        StatusCode.Card.MULTIPLE_CARDS -> builder.apply {
            // The card reader error message string is used as the title here, with a separate
            // multiple-card text as the body.
            setTitle(context.getText(R.string.clip_sdk_card_reader_error_message))
            setContent(context.getText(R.string.clip_sdk_multiple_card_content))
            positiveText(context.getText(R.string.clip_sdk_ok))
            onPositiveClick { delegate.back() }
        }
        StatusCode.Card.CARD_DECLINED -> builder.apply {
            setTitle(context.getText(R.string.clip_sdk_declined_title))
            setContent(context.getText(R.string.clip_sdk_card_declines_error))
            positiveText(context.getText(R.string.clip_sdk_ok))
            onPositiveClick { delegate.back() }
        }
        StatusCode.Card.CARD_NOT_ACCEPTED -> builder.apply {
            setTitle(context.getText(R.string.clip_sdk_payment_denied))
            setContent(context.getText(R.string.clip_sdk_card_bin_not_accepted))
            positiveText(context.getText(R.string.clip_sdk_try_again))
            onPositiveClick { delegate.tryAgain() }
            negativeText(context.getText(R.string.clip_sdk_cancel_transaction))
            onNegativeClick { delegate.back() }
        }
    }.build()

    /**
     * Location and zero-amount failures get an explicit OK-then-back dialog. Limit, timeout and
     * request failures reuse the shared extension layouts, each given the delegate.
     */
    private fun handleLimitCheckError(
        builder: ClipSDKDialog.Builder,
        error: StatusCode.LimitCheck,
        delegate: ErrorDialogsDelegate
    ): ClipSDKDialog? = when (error) {
        StatusCode.LimitCheck.NO_LOCATION -> builder.apply {
            setTitle(context.getText(R.string.clip_sdk_sorry_ex))
            setContent(context.getText(R.string.clip_sdk_location_not_found_body))
            positiveText(context.getText(R.string.clip_sdk_ok))
            onPositiveClick { delegate.back() }
        }
        StatusCode.LimitCheck.ZERO_AMOUNT -> builder.apply {
            setTitle(context.getText(R.string.clip_sdk_sorry_ex))
            setContent(context.getText(R.string.clip_sdk_zero_payment_error_body))
            positiveText(context.getText(R.string.clip_sdk_ok))
            onPositiveClick { delegate.back() }
        }
        StatusCode.LimitCheck.LIMIT_EXCEEDED -> builder.limitCheckFailureError(delegate)
        StatusCode.LimitCheck.LIMIT_CHECK_TIMEOUT -> builder.timeOutError(delegate)
        StatusCode.LimitCheck.LIMIT_CHECK_REQUEST_FAILED -> builder.networkError(delegate)
    }.build()

    /**
     * Both NO_LOCATION and LOCATION_OTHER produce the same dialogs. Which one depends on whether
     * high accuracy is required and currently off.
     */
    private fun handleLocationError(
        builder: ClipSDKDialog.Builder,
        error: StatusCode.Location,
        delegate: ErrorDialogsDelegate
    ): ClipSDKDialog? = when (error) {
        StatusCode.Location.NO_LOCATION, StatusCode.Location.LOCATION_OTHER -> {
            // The clickable-link variant appears only when Clip requires high accuracy and the
            // device is not in high-accuracy location mode. In every other case the plain
            // "location not found" dialog is used.
            if (Clip.isHighAccuracyRequired() && !builder.context.locationIsHighAccuracyMode()) {
                val actionText = builder.context.getString(R.string.clip_sdk_location_settings)
                val locationNotNotFound =
                    builder.context.getString(R.string.clip_sdk_location_not_found_body_boron, actionText)
                // The span covers the last actionText.length characters, so the formatted string
                // must end with the action text. For example, a 40-character body with a
                // 10-character action text makes characters 30 to 40 clickable.
                // SPAN_INCLUSIVE_INCLUSIVE extends the span to text inserted at either end.
                val clickableLinkData = SpannableString(locationNotNotFound).apply {
                    setSpan(
                        object : ClickableSpan() {
                            // Tapping the link opens the system location source settings from the
                            // builder's context. It does not call the delegate or dismiss the
                            // dialog.
                            override fun onClick(widget: View) {
                                builder.context.startActivity(
                                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                )
                            }
                        },
                        locationNotNotFound.length - actionText.length,
                        locationNotNotFound.length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
                builder.apply {
                    // Content is a SpannableString rather than plain text, so the clickable span
                    // travels into the dialog.
                    setContent(clickableLinkData)
                    setTitle(context.getText(R.string.clip_sdk_sorry_ex))
                    positiveText(builder.context.getText(R.string.clip_sdk_ok))
                    onPositiveClick { delegate.back() }
                }
            } else {
                builder.apply {
                    setTitle(context.getText(R.string.clip_sdk_uh_oh))
                    setContent(context.getText(R.string.clip_sdk_location_not_found_body))
                    positiveText(context.getText(R.string.clip_sdk_ok))
                    onPositiveClick { delegate.back() }
                }
            }
        }
        // The permissions dialog receives the delegate, while noGpsDetectedError below is given
        // none, so its buttons are wired without it.
        StatusCode.Location.PERMISSIONS_DECLINED -> builder.permissionsDeniedDialog(delegate)
        StatusCode.Location.LOCATION_NOT_AUTHORIZED -> builder.noGpsDetectedError()
    }.build()

    /**
     * Explicit branches cover declines, zero amount, cancellation and points. Timeout, failure and
     * connection loss reuse the shared extension layouts. Any Payment value not listed hits else,
     * returns null, and the safe call skips build.
     */
    private fun handlePaymentError(
        builder: ClipSDKDialog.Builder,
        error: StatusCode.Payment,
        delegate: ErrorDialogsDelegate
    ): ClipSDKDialog? = when (error) {
        StatusCode.Payment.PAYMENT_DECLINED -> builder.apply {
            setTitle(context.getText(R.string.clip_sdk_payment_error_title))
            setContent(context.getText(R.string.clip_sdk_payment_error_message))
            positiveText(context.getText(R.string.clip_sdk_try_again))
            onPositiveClick { delegate.tryAgain() }
            negativeText(context.getText(R.string.clip_sdk_cancel_transaction))
            onNegativeClick { delegate.back() }
        }
        StatusCode.Payment.ZERO_AMOUNT -> builder.apply {
            setTitle(context.getText(R.string.clip_sdk_sorry_ex))
            setContent(context.getText(R.string.clip_sdk_zero_payment_error_body))
            positiveText(context.getText(R.string.clip_sdk_ok))
            onPositiveClick { delegate.back() }
        }
        StatusCode.Payment.PAYMENT_CANCELED -> builder.apply {
            // These setters take resource IDs directly rather than text resolved through
            // context.getText.
            setTitle(R.string.clip_sdk_payment_error_title)
            setContent(R.string.clip_sdk_payment_timeout_error)
            positiveText(R.string.clip_sdk_try_again)
            onPositiveClick { delegate.tryAgain() }
            negativeText(R.string.clip_sdk_cancel_transaction)
            onNegativeClick { delegate.back() }
        }
        StatusCode.Payment.PAYMENT_TIMEOUT -> builder.timeOutError(delegate)
        StatusCode.Payment.PAYMENT_REQUEST_FAILED, StatusCode.Payment.PAYMENT_ERROR_OTHER -> builder.genericPaymentError(delegate)
        StatusCode.Payment.PAYMENT_CONNECTION_LOST -> builder.networkError(delegate)
        StatusCode.Payment.POINT_PAYMENT_DECLINED -> builder.apply {
            // Not cancelable, so the user has to choose a button and cannot dismiss the dialog by
            // cancelling it.
            cancelable(false)
            setTitle(context.getText(R.string.clip_sdk_uh_oh))
            // Joins the points error text and the continue-with-card question with a single space
            // into one body string.
            setContent(
                "${context.getText(R.string.clip_sdk_paying_with_points_error)} ${context.getText(R.string.clip_sdk_continue_with_card_question)}"
            )
            positiveText(context.getText(R.string.clip_sdk_continue_forward))
            negativeText(context.getText(R.string.clip_sdk_cancel))
            onPositiveClick { delegate.tryAgain() }
            // The negative path first reports Clip.provideContinue(false) and then leaves through
            // back. The positive path only calls tryAgain and makes no provideContinue call.
            onNegativeClick {
                Clip.provideContinue(false)
                delegate.back()
            }
        }
        else -> null
    }?.build()

    /**
     * CANCELED_BY_USER maps to null, so a user cancellation shows no dialog. CANCELED_BY_READER
     * shows the generic payment dialog as is. READER_INFO_ERROR shows the same dialog with the
     * positive button set to back.
     */
    private fun handleTransactionError(
        builder: ClipSDKDialog.Builder,
        error: StatusCode.Canceled,
        delegate: ErrorDialogsDelegate
    ): ClipSDKDialog? = when (error) {
        StatusCode.Canceled.CANCELED_BY_READER -> builder.genericPaymentError(delegate)
        StatusCode.Canceled.CANCELED_BY_USER -> null
        StatusCode.Canceled.READER_INFO_ERROR -> builder.genericPaymentError(delegate).apply {
            onPositiveClick { delegate.back() }
        }
    }?.build()
}
