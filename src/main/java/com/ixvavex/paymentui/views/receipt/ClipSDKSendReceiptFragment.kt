package com.ixvavex.paymentui.views.receipt

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import com.ixvavex.common.extensions.currencyString
import com.ixvavex.common_ui.arch.ClipSDKBaseFragment
import com.ixvavex.common_ui.arch.UiState
import com.ixvavex.common_ui.extensions.hide
import com.ixvavex.common_ui.extensions.show
import com.ixvavex.common_ui.extensions.textChanges
import com.ixvavex.common_ui.extensions.withoutSpaces
import com.ixvavex.common_ui.views.ClipSDKCircularProgressView
import com.ixvavex.paymentui.R
import com.ixvavex.paymentui.extensions.addOnBackPressedListener
import org.koin.androidx.scope.lifecycleScope
import org.koin.androidx.viewmodel.scope.viewModel

/**
 * The last step of a card payment: the receipt goes to the customer by e-mail and/or SMS, or to
 * no one, and the activity closes with the transaction as its result.
 */
internal class ClipSDKSendReceiptFragment :
    ClipSDKBaseFragment<UiSendReceipt, ClipSDKSendReceiptViewModel>(R.layout.clip_sdk_fragment_send_receipt) {

    override val viewModel: ClipSDKSendReceiptViewModel by lifecycleScope.viewModel(this)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.dispatch(ActionSendReceipt.GetDetail(arguments))
        addListeners()
    }

    private val emailSwitch get() = requireView().findViewById<SwitchCompat>(R.id.receiptEmailSwitch)
    private val phoneSwitch get() = requireView().findViewById<SwitchCompat>(R.id.receiptPhoneSwitch)
    private val email get() = requireView().findViewById<EditText>(R.id.receiptEmail)
    private val phone get() = requireView().findViewById<EditText>(R.id.receiptPhone)
    private val sendButton get() = requireView().findViewById<AppCompatButton>(R.id.sendReceiptButton)

    private fun addListeners() {
        addOnBackPressedListener { close(receiptSent = false) }
        emailSwitch.setOnCheckedChangeListener { _, checked ->
            email.isEnabled = checked
            validate()
        }
        phoneSwitch.setOnCheckedChangeListener { _, checked ->
            phone.isEnabled = checked
            validate()
        }
        email.withoutSpaces()
        email.textChanges { validate() }
        phone.textChanges { validate() }
        sendButton.setOnClickListener {
            showLoading(true)
            requireView().findViewById<TextView>(R.id.receiptResult).hide()
            viewModel.dispatch(
                ActionSendReceipt.Send(
                    email.text.toString().takeIf { emailSwitch.isChecked },
                    phone.text.toString().takeIf { phoneSwitch.isChecked }
                )
            )
        }
        requireView().findViewById<Button>(R.id.noReceiptButton).setOnClickListener {
            close(receiptSent = false)
        }
    }

    private fun validate() {
        viewModel.dispatch(
            ActionSendReceipt.Validate(
                emailSwitch.isChecked,
                email.text.toString(),
                phoneSwitch.isChecked,
                phone.text.toString()
            )
        )
    }

    private fun close(receiptSent: Boolean) {
        activity?.let { viewModel.dispatch(ActionSendReceipt.CloseActivity(it, receiptSent)) }
    }

    override fun updateUi(state: UiState) {
        // Closing can answer after the view is gone (the detail is fetched first).
        if (view == null) return
        when (state) {
            UiSendReceipt.Initial -> {
                showErrors(FieldError.NoError, FieldError.NoError)
                sendButton.isEnabled = false
            }
            is UiSendReceipt.ShowDetail -> {
                val amount = when (val type = state.type) {
                    is ReceiptType.Send -> type.amount
                    is ReceiptType.Resend -> type.amount
                }
                requireView().findViewById<TextView>(R.id.receiptAmount).text = amount.currencyString
                state.type.getReceiptId()?.let {
                    requireView().findViewById<TextView>(R.id.receiptNumber).text =
                        getString(R.string.clip_sdk_receipt_number, it)
                }
            }
            UiSendReceipt.ShowLoading -> showLoading(true)
            UiSendReceipt.HideLoading -> showLoading(false)
            is UiSendReceipt.FormReady -> {
                showErrors(FieldError.NoError, FieldError.NoError)
                sendButton.isEnabled = true
            }
            is UiSendReceipt.EmailPhoneError -> {
                showErrors(state.emailError, state.phoneError)
                sendButton.isEnabled = false
            }
            is UiSendReceipt.ProcessResult -> {
                showLoading(false)
                if (!state.emailError && !state.phoneError) {
                    close(receiptSent = true)
                } else {
                    requireView().findViewById<TextView>(R.id.receiptResult).apply {
                        text = listOfNotNull(
                            getString(R.string.clip_sdk_receipt_email_failed).takeIf { state.emailError },
                            getString(R.string.clip_sdk_receipt_sms_failed).takeIf { state.phoneError }
                        ).joinToString("\n")
                        show()
                    }
                }
            }
        }
    }

    private fun showErrors(emailError: FieldError, phoneError: FieldError) {
        email.error = when (emailError) {
            FieldError.Blank -> getString(R.string.clip_sdk_email_can_not_be_blank)
            FieldError.Invalid -> getString(R.string.clip_sdk_invalid)
            FieldError.NoError -> null
        }
        phone.error = when (phoneError) {
            FieldError.Blank -> getString(R.string.clip_sdk_phone_can_not_be_blank)
            FieldError.Invalid -> getString(R.string.clip_sdk_invalid)
            FieldError.NoError -> null
        }
    }

    private fun showLoading(loading: Boolean) {
        requireView().findViewById<ClipSDKCircularProgressView>(R.id.progressBar).visibility =
            if (loading) View.VISIBLE else View.GONE
        sendButton.isEnabled = !loading
    }
}
