/*
 * Runs a landscape signature-capture screen for a payment shown either as points or as an amount.
 * It renders the UISignature states that its view model pushes and turns user input back into
 * ActionSignature dispatches. The view model is subscribed to the terminal on attach and
 * unsubscribed on detach. The Start action, carrying the fragment arguments, is sent only once the
 * view exists. Strokes, the back press, the cancel button and the continue button each become
 * actions, and updateUi maps each answering state to view changes or dialogs. Cancelling goes from
 * a confirmation dialog to a progress state with inputs locked, then to a result dialog whose
 * button closes the activity.
 */
package com.ixvavex.paymentui.views.signature

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.ixvavex.common.extensions.currencyString
import com.ixvavex.common_ui.arch.ClipSDKBaseFragment
import com.ixvavex.common_ui.arch.UiState
import com.ixvavex.common_ui.dialogs.ClipSDKDialog
import com.ixvavex.common_ui.views.ClipSDKCircularProgressView
import com.ixvavex.payments.models.Transaction
import com.ixvavex.payments.models.payment.external.PaymentTransaction
import com.ixvavex.paymentui.R
import com.ixvavex.paymentui.extensions.addOnBackPressedListener
import com.ixvavex.paymentui.extensions.requestConfigLandscapeOrientation
import com.ixvavex.paymentui.views.custom.signature.ClipSDKSignatureNormalView
import java.math.BigDecimal
import org.koin.androidx.scope.lifecycleScope
import org.koin.androidx.viewmodel.scope.viewModel

internal class ClipSDKSignatureFragment :
    ClipSDKBaseFragment<UISignature, ClipSDKSignatureViewModel>(R.layout.clip_sdk_signature_fragment) {

    /**
     * The view model comes from the Koin scope bound to this fragment's lifecycle.
     */
    override val viewModel: ClipSDKSignatureViewModel by lifecycleScope.viewModel(this)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This subscribes before any view is inflated, so terminal events can arrive before
        // updateUi has views to touch; onDetach undoes it.
        viewModel.subscribeToTerminal()
    }

    override fun onDetach() {
        // This unsubscribes before calling super, the mirror of onAttach, which subscribes after
        // super.
        viewModel.unsubscribeFromTerminal()
        super.onDetach()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Landscape is requested before the base class inflates the layout it was given in the
        // constructor.
        requireActivity().requestConfigLandscapeOrientation()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Start is sent after super.onViewCreated so that handlers reached through updateUi can
        // call requireView. The arguments Bundle may be null.
        viewModel.dispatch(ActionSignature.Start(arguments))
        addListeners()
    }

    override fun updateUi(state: UiState) {
        // Any state not listed here is ignored. FinishTransactionProcess changes no view; it hands
        // the activity and transaction back to the view model.
        when {
            state is UISignature.EnableSignatureForPoints -> enableSignatureForPoints(state.transaction)
            state is UISignature.EnableSignatureForAmount -> enableSignatureForAmount(state.paymentTransaction)
            state is UISignature.UpdateSignature -> updateSignature(
                state.isStrokePresent,
                state.isSignatureValid
            )
            state is UISignature.ShowCancellationConfirmationDialog -> showCancellationConfirmationDialog()
            state is UISignature.Cancelling -> showCancellingTransaction()
            state is UISignature.FinishCancellationProcess -> showFinishedCancellationDialog()
            state is UISignature.ShowErrorCancellationDialog -> showErrorCancellationDialog()
            state is UISignature.FinishTransactionProcess -> viewModel.dispatch(
                ActionSignature.FinishTransactionProcess(
                    requireActivity(),
                    state.paymentTransaction
                )
            )
        }
    }

    private fun addListeners() {
        addOnBackPressedListener {
            viewModel.dispatch(ActionSignature.Cancel)
        }

        // The observer reports two flags. With no stroke it sends only SignatureCleared; otherwise
        // it forwards both flags, so the validity check stays in the signature view.
        requireView().findViewById<ClipSDKSignatureNormalView>(R.id.signatureComponent)
            .strokeObserver = { isStrokePresent, isSignatureValid ->
                if (!isStrokePresent) {
                    viewModel.dispatch(ActionSignature.SignatureCleared)
                } else {
                    viewModel.dispatch(ActionSignature.SignaturePresent(isStrokePresent, isSignatureValid))
                }
            }

        // The back press and this button both dispatch Cancel, so both reach the same confirmation
        // flow.
        requireView().findViewById<ImageButton>(R.id.cancelTransactionButton)
            .setOnClickListener {
                viewModel.dispatch(ActionSignature.Cancel)
            }

        requireView().findViewById<AppCompatButton>(R.id.continueSignatureButton)
            .setOnClickListener {
                exportSignature()
            }
    }

    private fun enableSignatureForPoints(transaction: Transaction) {
        // This reports a cleared signature, the same action the stroke observer sends when no
        // stroke remains.
        viewModel.dispatch(ActionSignature.SignatureCleared)

        // A null walletAmount shows as 0, and toInt drops any fraction, so 12.7 shows as 12.
        requireView().findViewById<TextView>(R.id.transactionAmountTextView).text =
            getString(R.string.clip_sdk_signature_points, transaction.walletAmount?.toInt() ?: 0)

        requireView().findViewById<TextView>(R.id.transactionDetailsTextView).visibility =
            View.GONE
        // The text is cleared as well as hidden, so no earlier amount breakdown stays behind.
        requireView().findViewById<TextView>(R.id.transactionDetailsTextView).text = ""
    }

    private fun enableSignatureForAmount(paymentTransaction: PaymentTransaction) {
        viewModel.dispatch(ActionSignature.SignatureCleared)

        requireView().findViewById<TextView>(R.id.transactionAmountTextView).text =
            getString(
                R.string.clip_sdk_signature_total_amount,
                paymentTransaction.totalAmount.currencyString
            )

        // Only a tip strictly above zero shows the breakdown. For example, a total of 110 with an
        // amount of 100 and a tip of 10 shows the 100 and the 10 below the total, while a zero tip
        // hides the line.
        if (paymentTransaction.tipAmount > BigDecimal.ZERO) {

            requireView().findViewById<TextView>(R.id.transactionDetailsTextView).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.transactionDetailsTextView).text =
                getString(
                    R.string.clip_sdk_signature_detailed_amount,
                    paymentTransaction.amount.currencyString,
                    paymentTransaction.tipAmount.currencyString
                )
        } else {
            requireView().findViewById<TextView>(R.id.transactionDetailsTextView).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.transactionDetailsTextView).text = ""
        }
    }

    private fun updateSignature(isStrokePresent: Boolean, isSignatureValid: Boolean) {
        // The hint shows only while there is no stroke. The continue button follows validity
        // alone, so a present but invalid stroke keeps it disabled.
        requireView().findViewById<TextView>(R.id.pleaseSignHereTextView).visibility =
            if (isStrokePresent) View.GONE else View.VISIBLE

        requireView().findViewById<AppCompatButton>(R.id.continueSignatureButton).isEnabled =
            isSignatureValid
    }

    private fun showCancellationConfirmationDialog() {
        // The dialog cannot be dismissed by tapping outside it. Only Yes moves the cancellation
        // on; No just closes the dialog and leaves the signature screen usable.
        ClipSDKDialog.Builder(requireContext())
            .cancelable(false)
            .setTitle(getText(R.string.clip_sdk_cancel_transaction_title))
            .setContent(getText(R.string.clip_sdk_cancel_transaction_body))
            .positiveText(getText(R.string.clip_sdk_yes))
            .negativeText(getText(R.string.clip_sdk_no))
            .onPositiveClick {
                viewModel.dispatch(ActionSignature.ContinueCancel)
            }
            .onNegativeClick { it.dismiss() }
            .show()
    }

    private fun showCancellingTransaction() {
        // This progress view stays visible until showCancellationProcessDialog hides it.
        requireView().findViewById<ClipSDKCircularProgressView>(R.id.progressBar).visibility =
            View.VISIBLE
        disableViews()
    }

    private fun disableViews() {
        // The pad is disabled and its strokes are cleared, so nothing can be signed or exported
        // while the cancellation runs.
        requireView().findViewById<ClipSDKSignatureNormalView>(R.id.signatureComponent).isEnabled =
            false
        requireView().findViewById<ClipSDKSignatureNormalView>(R.id.signatureComponent)
            .clearSignature()

        requireView().findViewById<ImageButton>(R.id.cancelTransactionButton).isEnabled = false
        requireView().findViewById<AppCompatButton>(R.id.continueSignatureButton).isEnabled = false
        // The holder around the continue button is disabled too, not just the button.
        requireView().findViewById<FrameLayout>(R.id.continueSignatureButtonHolder).isEnabled = false
    }

    private fun showFinishedCancellationDialog() {
        // The success dialog's button closes the activity through the view model, which gets
        // requireActivity() at tap time.
        showCancellationProcessDialog(
            getString(R.string.clip_sdk_cancel_transaction_response_title),
            getString(R.string.clip_sdk_cancel_transaction_response_body_positive),
            onClick = {
                viewModel.dispatch(ActionSignature.CloseActivitySuccessCancellation(requireActivity()))
            }
        )
    }

    private fun showErrorCancellationDialog() {
        showCancellationProcessDialog(
            getString(R.string.clip_sdk_error),
            getString(R.string.clip_sdk_signature_cancel_error),
            onClick = {
                viewModel.dispatch(ActionSignature.CloseActivityFailedCancellation(requireActivity()))
            }
        )
    }

    private fun showCancellationProcessDialog(title: String, status: String, onClick: () -> Unit) {
        // This hides the spinner shown by showCancellingTransaction before the outcome dialog
        // appears.
        requireView().findViewById<ClipSDKCircularProgressView>(R.id.progressBar).visibility = View.GONE

        ClipSDKDialog.Builder(requireContext())
            .cancelable(false)
            .setTitle(title)
            .setContent(status)
            .positiveText(getText(R.string.clip_sdk_got_it))
            .onPositiveClick {
                // The dialog is dismissed before the callback runs; both callers then dispatch a
                // close-activity action.
                it.dismiss()
                onClick()
            }
            .show()
    }

    private fun exportSignature() {
        // The SVG text is sent as-is. This runs only from the continue button, which
        // updateSignature enables only for a valid signature.
        val svgText =
            requireView().findViewById<ClipSDKSignatureNormalView>(R.id.signatureComponent).exportSvg()
        viewModel.dispatch(ActionSignature.ProvideSignature(svgText))
    }
}
