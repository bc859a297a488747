package com.ixvavex.paymentui.views.remotepayment.send

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.ixvavex.common.extensions.monthDayYearTimeFormat
import com.ixvavex.common_ui.arch.ClipSDKBaseFragment
import com.ixvavex.common_ui.arch.UiState
import com.ixvavex.paymentui.R
import com.ixvavex.paymentui.extensions.addOnBackPressedListener
import kotlinx.android.synthetic.main.clip_sdk_send_remote_payment_fragment.*
import org.koin.androidx.scope.lifecycleScope
import org.koin.androidx.viewmodel.scope.viewModel

/**
 * The remote payment just created: its amount, customer, concept, due date and payment link, which
 * can be copied or shared. Closing the screen returns the remote payment to the caller app.
 */
class ClipSDKSendRemotePaymentFragment :
        ClipSDKBaseFragment<UiSendRemotePayment, ClipSDKSendRemotePaymentViewModel>(R.layout.clip_sdk_send_remote_payment_fragment),
        View.OnClickListener {

    override val viewModel: ClipSDKSendRemotePaymentViewModel by lifecycleScope.viewModel(this)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addOnBackPressedListener { viewModel.dispatch(ActionSendRemotePayment.CloseActivity(requireActivity())) }
        toolbar.setNavigationOnClickListener { viewModel.dispatch(ActionSendRemotePayment.CloseActivity(requireActivity())) }
        btnCopyLink.setOnClickListener(this)
        btnShareLink.setOnClickListener(this)
        btnFinishRemotePayment.setOnClickListener(this)
        viewModel.dispatch(ActionSendRemotePayment.GetDetail(arguments))
    }

    override fun updateUi(state: UiState) {
        when (state) {
            is UiSendRemotePayment.ShowRemotePaymentDetail -> state.remotePaymentInfoResponse?.let {
                paymentAmount.amount = it.amount
                tvRemotePaymentMessage.text = getString(R.string.clip_sdk_payment_request_sent_message, it.customerEmail)
                tvRemotePaymentConcept.text = getString(R.string.clip_sdk_payment_request_concept, it.message)
                tvRemotePaymentDueDate.text = getString(R.string.clip_sdk_payment_request_expires, it.dueDate.monthDayYearTimeFormat())
                tvPaymentLink.text = it.link
                btnCopyLink.isEnabled = it.link != null
                btnShareLink.isEnabled = it.link != null
            }
            UiSendRemotePayment.PaymentLinkCopied ->
                Snackbar.make(requireView(), R.string.clip_sdk_link_copied, Snackbar.LENGTH_SHORT).show()
            is UiSendRemotePayment.PaymentLinkStartShare -> state.remotePaymentInfoResponse?.link?.let { link ->
                val share = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, state.remotePaymentInfoResponse.message)
                    putExtra(Intent.EXTRA_TEXT, link)
                }
                startActivity(Intent.createChooser(share, getString(R.string.clip_sdk_share_link)))
            }
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnCopyLink -> viewModel.dispatch(ActionSendRemotePayment.CopyLink(
                    requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager))
            R.id.btnShareLink -> viewModel.dispatch(ActionSendRemotePayment.ShareLink)
            R.id.btnFinishRemotePayment -> viewModel.dispatch(ActionSendRemotePayment.CloseActivity(requireActivity()))
        }
    }
}
