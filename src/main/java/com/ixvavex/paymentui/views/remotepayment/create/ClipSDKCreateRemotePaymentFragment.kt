/*
 * Renders the form for creating a remote payment request: it shows an amount taken from the
 * fragment arguments, checks the user's session, collects a customer email and a concept, and on
 * success navigates to the send screen with the created payment. User input and lifecycle events
 * go to the view model as ActionCreateRemotePayment values, and the view model answers with
 * UiState values rendered by updateUi. The expected sequence is ValidateAmount, then ShowAmount,
 * which dispatches ActiveSessionValidations, then ValidSessionState, which passes UpdateData to
 * the view model. Two fields carry state between calls: sessionDialog lets later states dismiss an
 * open dialog, and isShowingErrorDialog keeps error dialogs from stacking.
 */
package com.ixvavex.paymentui.views.remotepayment.create

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.findNavController
import com.google.android.material.snackbar.Snackbar
import com.ixvavex.common.StatusCode
import com.ixvavex.common_ui.arch.ClipSDKBaseFragment
import com.ixvavex.common_ui.arch.UiState
import com.ixvavex.common_ui.dialogs.ClipSDKDialog
import com.ixvavex.common_ui.extensions.textChanges
import com.ixvavex.common_ui.extensions.withoutSpaces
import com.ixvavex.common_ui.extensions.hide
import com.ixvavex.common_ui.extensions.show
import com.ixvavex.paymentui.PaymentUIConstants
import com.ixvavex.paymentui.R
import com.ixvavex.paymentui.extensions.addOnBackPressedListener
import com.ixvavex.paymentui.extensions.components.ErrorDialogs
import com.ixvavex.paymentui.extensions.components.ErrorDialogsDelegate
import com.ixvavex.paymentui.views.receipt.FieldError
import kotlinx.android.synthetic.main.clip_sdk_create_remote_payment_fragment.*
import org.koin.androidx.scope.lifecycleScope
import org.koin.androidx.viewmodel.scope.viewModel
import org.koin.core.parameter.parametersOf

class ClipSDKCreateRemotePaymentFragment :
        ClipSDKBaseFragment<UiCreateRemotePayment, ClipSDKCreateRemotePaymentViewModel>(R.layout.clip_sdk_create_remote_payment_fragment),
        View.OnClickListener, ErrorDialogsDelegate {

    /**
     * Holds the loader dialog or the invalid-user dialog so that SessionError, ShowErrorDialog and
     * ValidSessionState can dismiss it; showInvalidUserError replaces the loader reference with
     * its own dialog.
     */
    private var sessionDialog: ClipSDKDialog? = null
    /**
     * Set in showErrorDialog and cleared by back, tryAgain and dismissed, the ErrorDialogsDelegate
     * callbacks that ErrorDialogs gets this fragment as delegate for.
     */
    private var isShowingErrorDialog : Boolean = false


    /**
     * Koin scopes the view model to this fragment's lifecycle and passes the fragment's context as
     * a parameter; requireContext runs only when the delegate is first read.
     */
    override val viewModel: ClipSDKCreateRemotePaymentViewModel by lifecycleScope.viewModel(this) { parametersOf(requireContext()) }

    /**
     * Listeners are attached before the first dispatch, and ValidateAmount receives the raw
     * arguments bundle, which may be null.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addListeners()
        viewModel.dispatch(ActionCreateRemotePayment.ValidateAmount(arguments))
    }

    /**
     * Only REQUEST_CODE_SESSION is handled here, and only while an activity is attached; any other
     * request code goes to the base implementation.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode){
            // Result of the session validation request
            PaymentUIConstants.REQUEST_CODE_SESSION -> {
                activity?.let {
                    viewModel.dispatch(ActionCreateRemotePayment.ValidateRequestSessionIntent(it, requestCode, resultCode, data))
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Back press and the toolbar's navigation button both close through the view model's
     * CloseActivity action, so both exits behave the same. Every text change is copied into the
     * view model's fields.
     */
    private fun addListeners() {
        addOnBackPressedListener { viewModel.dispatch(ActionCreateRemotePayment.CloseActivity(requireActivity())) }
        toolbar.setNavigationOnClickListener { viewModel.dispatch(ActionCreateRemotePayment.CloseActivity(requireActivity())) }
        tietCustomerEmailPaymentRequest.textChanges { viewModel.customerEmail = it }
        tietCustomerEmailPaymentRequest.withoutSpaces()
        tietConceptPaymentRequest.textChanges { viewModel.paymentConcept = it }
        btnPaymentSendRequest.setOnClickListener(this)
    }

    /**
     * The progress group is hidden for every state, so it stays visible only after Loading or
     * after a send click until the next state arrives.
     */
    override fun updateUi(state: UiState) {
        progressGroup.hide()
        when (state) {
            is UiCreateRemotePayment.ShowAmount -> {
                paymentAmount.amount = state.amount
                // Session validation starts only after the amount has been shown.
                viewModel.dispatch(ActionCreateRemotePayment.ActiveSessionValidations)
            }
            UiCreateRemotePayment.ShowSessionLoader ->{
                context?.let {
                    sessionDialog = ClipSDKDialog.Builder(it)
                            .setTitle(R.string.clip_sdk_validating_session_dialog)
                            .indeterminateProgress()
                            .cancelable(false)
                            .build()
                    sessionDialog?.show()
                }
            }
            is UiCreateRemotePayment.SessionError -> {
                activity?.let {
                    sessionDialog?.dismiss()
                    showInvalidUserError()
                }
            }
            is UiCreateRemotePayment.ShowErrorDialog -> {
                activity?.let {
                    sessionDialog?.dismiss()
                    showErrorDialog(state.error as StatusCode.Transaction, state.message)
                }
            }
            is UiCreateRemotePayment.NetworkError -> {
                // The retry action dispatches CreateRemotePayment again with the values the view
                // model already holds.
                val snack: Snackbar = Snackbar.make(requireView(), R.string.clip_sdk_network_error_message, Snackbar.LENGTH_LONG)
                snack.setAction(requireContext().getString(R.string.clip_sdk_try_again_remote_payment)) {
                    viewModel.dispatch(ActionCreateRemotePayment.CreateRemotePayment)
                }
                snack.show()
            }
            is UiCreateRemotePayment.ValidSessionState -> {
                activity?.let {
                    sessionDialog?.dismiss()
                }
                // Once the session is confirmed, UpdateData is passed to the view model, which
                // leads to the form refresh below.
                viewModel.consume(UiCreateRemotePayment.UpdateData)
            }
            is UiCreateRemotePayment.UpdateData -> {
                // Errors appear only after the field has been edited, so an untouched form shows
                // none. Blank and Invalid each map to a message, and any other value clears the
                // error by passing null.
                tilCustomerEmailPaymentRequest.setError(when {
                    viewModel.emailEdited -> {
                        when (viewModel.customerEmailError) {
                            FieldError.Blank -> getString(R.string.clip_sdk_email_can_not_be_blank)
                            FieldError.Invalid -> getString(R.string.clip_sdk_invalid)
                            else -> null
                        }
                    }
                    else -> null
                })
                // The concept field reports only the Blank case, and only after it has been
                // edited.
                tilConceptPaymentRequest.setError(when { viewModel.conceptEdited -> { if (viewModel.conceptError == FieldError.Blank) getString(R.string.clip_sdk_concept_can_not_be_blank) else null } else -> null })
                // The send button's enabled state follows the view model's form check on every
                // UpdateData.
                btnPaymentSendRequest.isEnabled = viewModel.isFormComplete
            }
            is UiCreateRemotePayment.Loading -> {
                progressGroup.show()
            }
            is UiCreateRemotePayment.ShowMaxLimitError -> {
                // This closes the activity without showing anything, while ShowLimitReachedError
                // shows a dialog first.
                viewModel.dispatch(ActionCreateRemotePayment.CloseActivity(requireActivity()))
            }
            is UiCreateRemotePayment.ShowLimitReachedError -> {
                var message =  getString(R.string.clip_sdk_links_max_limit_body)
                showMaxLimitErrorMessage(message)
            }
            is UiCreateRemotePayment.ShowGenerationError -> {
                val snack: Snackbar = Snackbar.make(requireView(), R.string.clip_sdk_payment_request_error, Snackbar.LENGTH_LONG)
                snack.setAction(requireContext().getString(R.string.clip_sdk_try_again_remote_payment)) {
                    viewModel.dispatch(ActionCreateRemotePayment.CreateRemotePayment)
                }
                snack.show()
            }
            is UiCreateRemotePayment.OpenRemotePaymentCreateInfo -> {
                // The send screen must read the created payment under this exact key.
                val bundle = Bundle().apply { putParcelable("clip_payment_object_key", state.response)}
                findNavController().navigate(R.id.action_createRemotePaymentFragment_to_sendRemotePaymentFragment, bundle)
            }
        }
    }

    private fun showErrorDialog(
            error: StatusCode.Transaction,
            message: StatusCode.PaymentSubStatus?
    ) {
        activity?.let {
            // return@let leaves only the let block, which ends the function because nothing
            // follows it.
            if (isShowingErrorDialog) return@let
            isShowingErrorDialog = true

            ErrorDialogs.showDialogForError(
                    it,
                    error,
                    message,
                    this
            )
        }
    }

    /**
     * Back, cancel and touches outside are all disabled, so Accept, which closes the activity, is
     * the only way out of this dialog.
     */
    private fun showMaxLimitErrorMessage(message: String) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.clip_sdk_links_max_limit_title)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.clip_sdk_accept) { _, _ -> viewModel.dispatch(ActionCreateRemotePayment.CloseActivity(requireActivity())) }
        builder.setCancelable(false)
        builder.create().apply {
            setCanceledOnTouchOutside(false)
            show()
        }
    }

    /**
     * Assigning to sessionDialog lets a later ShowErrorDialog or ValidSessionState dismiss this
     * dialog as well.
     */
    private fun showInvalidUserError() {
        sessionDialog = ClipSDKDialog.Builder(requireContext())
                .cancelable(false)
                .setTitle(getString(R.string.clip_sdk_login_session_clip_title))
                .setContent(getString(R.string.clip_sdk_login_session_clip_content))
                .positiveText(getString(R.string.clip_sdk_ok))
                .onPositiveClick {
                    viewModel.dispatch(ActionCreateRemotePayment.CloseActivity(requireActivity()))
                }
                .show()
    }

    /**
     * Progress is shown right away, and the next state passed to updateUi hides it again unless
     * that state is Loading.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnPaymentSendRequest -> {
                progressGroup.show()
                viewModel.dispatch(ActionCreateRemotePayment.CreateRemotePayment)
            }
        }
    }

    /**
     * The guard is cleared before closing so that no stale flag outlives the dialog.
     */
    override fun back() {
        isShowingErrorDialog = false
        viewModel.dispatch(ActionCreateRemotePayment.CloseActivity(requireActivity()))
    }

    /**
     * Only the guard is cleared here, so a later error can show a new dialog; no action is
     * dispatched.
     */
    override fun tryAgain() {
        isShowingErrorDialog = false
    }

    override fun dismissed() {
        isShowingErrorDialog = false
    }

}
