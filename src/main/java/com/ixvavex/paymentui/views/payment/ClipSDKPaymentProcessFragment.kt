/*
 * Drives the payment screen as a fragment that turns each UiPaymentProcess state from its view
 * model into changes on one layout, and answers many of those states by dispatching the next
 * ActionPaymentProcess. Control runs in a loop: onViewCreated asks for the amount, and updateUi
 * answers ShowAmount with Start. Started, ValidSessionState and WaitingForReader each trigger the
 * next dispatch, until a connected reader lets the fragment dispatch StartPayment. A ViewAnimator
 * switches between sub-views for card waiting, tips, installments, card application choice and
 * PIN, while a bottom sheet reports the reader connection. The cancel button, back press and error
 * dialog callbacks also feed actions back into the view model, and two fields track the open
 * session dialog and whether an error dialog is showing.
 */
package com.ixvavex.paymentui.views.payment

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import com.ixvavex.common.StatusCode
import com.ixvavex.common_ui.arch.ClipSDKBaseFragment
import com.ixvavex.common_ui.arch.UiState
import com.ixvavex.common_ui.dialogs.ClipSDKDialog
import com.ixvavex.common_ui.extensions.isTablet
import com.ixvavex.common_ui.extensions.hide
import com.ixvavex.common_ui.extensions.show
import com.ixvavex.payments.models.Transaction
import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.payments.models.payment.external.PaymentTransaction
import com.ixvavex.payments.models.payment.external.RoundingBehavior
import com.ixvavex.payments.models.payment.external.Tip
import com.ixvavex.paymentui.PaymentUIConstants
import com.ixvavex.paymentui.R
import com.ixvavex.paymentui.extensions.requestConfigOrientation
import com.ixvavex.paymentui.extensions.addOnBackPressedListener
import com.ixvavex.paymentui.extensions.components.ErrorDialogs
import com.ixvavex.paymentui.extensions.components.ErrorDialogsDelegate
import com.ixvavex.paymentui.transactor.TransactionManager
import com.ixvavex.paymentui.views.custom.payment.ClipSDKDynamicAmountView
import com.ixvavex.paymentui.views.custom.readerconnection.ClipSDKReaderConnectionBottomSheet
import com.ixvavex.paymentui.views.payment.components.ClipSDKCardApplicationItemClickListener
import com.ixvavex.paymentui.views.payment.components.ClipSDKInstallmentsView
import com.ixvavex.paymentui.views.payment.components.ClipSDKSelectCardApplicationView
import com.ixvavex.paymentui.views.payment.components.ClipSDKWaitingForCardView
import com.ixvavex.paymentui.views.payment.components.tips.ClipSDKCustomTipEntryView
import com.ixvavex.paymentui.views.payment.components.tips.ClipSDKOnTipsSelectedListener
import com.ixvavex.paymentui.views.payment.components.tips.ClipSDKTipsView
import com.ixvavex.paymentui.views.receipt.ReceiptType
import com.ixvavex.terminal.models.ReaderInfo
import org.koin.androidx.scope.lifecycleScope
import org.koin.androidx.viewmodel.scope.getViewModel
import org.koin.core.parameter.parametersOf
import java.math.BigDecimal

/**
 * Hosts the payment flow and also acts as the delegate whose back, tryAgain and dismissed
 * callbacks the error dialogs call; the base class is given the layout to inflate.
 */
internal class ClipSDKPaymentProcessFragment :
    ClipSDKBaseFragment<UiPaymentProcess, ClipSDKPaymentProcessViewModel>(
        R.layout.clip_sdk_fragment_payment_process
    ),
    ErrorDialogsDelegate {

    /**
     * Created on first access without any locking, so it is meant to be read from the main thread.
     * The Koin scope tied to this fragment's lifecycle supplies the view model and passes the
     * current context as its parameter. The first access must therefore happen while the fragment
     * is attached, since requireContext throws otherwise.
     */
    override val viewModel: ClipSDKPaymentProcessViewModel by lazy(LazyThreadSafetyMode.NONE) {
        lifecycleScope.getViewModel(this) {
            parametersOf(
                requireContext()
            )
        }
    }

    /**
     * Holds the most recent dialog built for session checks: either the loader from
     * ShowSessionLoader or the invalid-session alert. SessionError, WaitingForReader and
     * ShowErrorDialog dismiss it.
     */
    private var sessionDialog: ClipSDKDialog? = null
    /**
     * Set when an error dialog opens and cleared by each of the three delegate callbacks, so a
     * repeated ShowErrorDialog state while a dialog is up opens no second one.
     */
    private var isShowingErrorDialog = false

    /**
     * The orientation request runs before the base setup, and the layout is adjusted for the
     * current configuration. The sub-view animator starts hidden until a step shows it, and the
     * reader bottom sheet begins watching the view model. Listeners are added last because they
     * look up views through requireView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireActivity().requestConfigOrientation()
        super.onViewCreated(view, savedInstanceState)

        val configuration = resources.configuration
        updateLayout(configuration)
        requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).hide()
        requireView().findViewById<ClipSDKReaderConnectionBottomSheet>(R.id.readerStatusBottomSheet)
            .startWatch(viewModel)
        // The amount comes from the fragment arguments; updateUi handles the resulting ShowAmount
        // state by dispatching Start, which begins the chain of session and permission checks.
        viewModel.dispatch(ActionPaymentProcess.GetAmount(arguments))
        addListeners()
    }

    /**
     * Re-applies the tablet constraints for the new orientation; phones are left as they are.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLayout(newConfig)
    }

    /**
     * Only tablets are changed. The current constraints of clParent are cloned so that only the
     * start and end of payWithPointsContainer are replaced, then the set is applied back. In
     * portrait the container spans the parent with a 16 pixel margin on each side; in landscape it
     * sits between the two button guidelines with no margin. Any other orientation value
     * re-applies the cloned constraints unchanged.
     */
    private fun updateLayout(newConfig: Configuration) {
        if (requireActivity().isTablet()) {
            val constraintSet = ConstraintSet()
            constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.clParent))
            when (newConfig.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> {
                    constraintSet.connect(
                        R.id.payWithPointsContainer,
                        ConstraintSet.START,
                        R.id.clParent,
                        ConstraintSet.START,
                        16
                    )

                    constraintSet.connect(
                        R.id.payWithPointsContainer,
                        ConstraintSet.END,
                        R.id.clParent,
                        ConstraintSet.END,
                        16
                    )
                }

                Configuration.ORIENTATION_LANDSCAPE -> {
                    constraintSet.connect(
                        R.id.payWithPointsContainer,
                        ConstraintSet.START,
                        R.id.guideMarginStartButton,
                        ConstraintSet.START,
                        0
                    )

                    constraintSet.connect(
                        R.id.payWithPointsContainer,
                        ConstraintSet.END,
                        R.id.guideMarginEndButton,
                        ConstraintSet.END,
                        0
                    )
                }
            }

            constraintSet.applyTo(requireView().findViewById(R.id.clParent))
        }
    }

    /**
     * Back press and the cancel button lead to the same CancelTransaction action, so both exits
     * behave alike.
     */
    private fun addListeners() {
        addOnBackPressedListener {
            cancelTransactionIfNeeded()
        }

        requireView()
            .findViewById<ImageButton>(R.id.cancelTransactionButton)
            .setOnClickListener {
                cancelTransactionIfNeeded()
            }
    }

    /**
     * Reads the last known connection status from the view model through the bottom sheet. If a
     * reader is connected, the screen first shows the connected state with its battery level and
     * then dispatches StartPayment. Otherwise it dispatches a reader scan.
     */
    private fun validateInitialState() {
        requireView().findViewById<ClipSDKReaderConnectionBottomSheet>(R.id.readerStatusBottomSheet)
            .handleLastConnectionStatus(viewModel.connectionStatus) { isConnected, battery ->
                if (isConnected) {
                    updateUi(UiPaymentProcess.DeviceConnected(battery))
                    viewModel.dispatch(ActionPaymentProcess.StartPayment)
                } else {
                    viewModel.dispatch(ActionPaymentProcess.ScanReaders)
                }
            }
    }

    /**
     * Destroy is dispatched before the base teardown, so the view model is told while the fragment
     * still has its view.
     */
    override fun onDestroyView() {
        viewModel.dispatch(ActionPaymentProcess.Destroy(this))
        super.onDestroyView()
    }

    /**
     * Maps each state to screen changes and, for many of them, to the next action. Object states
     * are matched with equality and data-carrying states with is. A state that matches no branch
     * is ignored.
     */
    override fun updateUi(state: UiState) {
        when {
            // Start of the chain: showing the amount is followed by Start, whose reply Started
            // leads to session validation, then ValidSessionState leads to permission validation.
            state is UiPaymentProcess.ShowAmount -> {
                showAmount(state.amount)
                viewModel.dispatch(ActionPaymentProcess.Start(this))
            }

            state == UiPaymentProcess.Started -> {
                viewModel.dispatch(ActionPaymentProcess.ActiveSessionValidations)
            }

            state == UiPaymentProcess.ValidSessionState -> {
                viewModel.dispatch(ActionPaymentProcess.ValidateUsePermissions(requireActivity()))
            }

            // The dialog is stored so later states can dismiss it. Without a context nothing is
            // shown and the field keeps its previous value.
            state == UiPaymentProcess.ShowSessionLoader -> {
                context?.let { ctx ->
                    sessionDialog = ClipSDKDialog.Builder(ctx)
                        .setTitle(R.string.clip_sdk_validating_session_dialog)
                        .indeterminateProgress()
                        .build()
                    sessionDialog?.show()
                }
            }

            // The guard matters because showInvalidUserError uses requireContext, which throws
            // when the fragment has no host.
            state == UiPaymentProcess.SessionError -> {
                if (activity != null) {
                    sessionDialog?.dismiss()
                    showInvalidUserError()
                }
            }

            // Scanning and connecting both reset the screen to the not-connected look before the
            // bottom sheet updates its own status.
            state == UiPaymentProcess.SearchingDevices -> {
                readerDisconnected()
                requireView()
                    .findViewById<ClipSDKReaderConnectionBottomSheet>(R.id.readerStatusBottomSheet)
                    .onSearchingDevices()
            }

            state == UiPaymentProcess.ConnectingToDevice -> {
                readerDisconnected()
                requireView()
                    .findViewById<ClipSDKReaderConnectionBottomSheet>(R.id.readerStatusBottomSheet)
                    .onConnectingDevice()
            }

            state is UiPaymentProcess.ScanFinished -> {
                requireView()
                    .findViewById<ClipSDKReaderConnectionBottomSheet>(R.id.readerStatusBottomSheet)
                    .onDevicesFound(state.foundDevices)
            }

            state is UiPaymentProcess.DeviceConnected -> {
                readerConnected()
                requireView()
                    .findViewById<ClipSDKReaderConnectionBottomSheet>(R.id.readerStatusBottomSheet)
                    .onDeviceConnected(state.battery)
            }

            // Lack of Bluetooth and a canceled transaction both end the screen through the view
            // model's close-with-error action.
            state == UiPaymentProcess.NoBluetoothAvailable -> {
                closeActivityWithError()
            }

            state == UiPaymentProcess.MissingPermissions -> {
                viewModel.dispatch(ActionPaymentProcess.RequestPermissions(this))
            }

            state == UiPaymentProcess.WaitingForLocation -> {
                waitingForLocation()
            }

            // Any session dialog is closed before the stored reader status is checked.
            state == UiPaymentProcess.WaitingForReader -> {
                sessionDialog?.dismiss()
                waitingForReader()
            }

            // Skipped when the fragment is no longer added, since the branch looks views up
            // through requireView. Otherwise the bottom sheet is opened and expanded before it
            // shows the lost connection.
            state == UiPaymentProcess.DeviceConnectionLost -> {
                if (isAdded) {
                    readerDisconnected()
                    requireView()
                        .findViewById<ClipSDKReaderConnectionBottomSheet>(R.id.readerStatusBottomSheet)
                        .showAndExpand()

                    requireView()
                        .findViewById<ClipSDKReaderConnectionBottomSheet>(R.id.readerStatusBottomSheet)
                        .onConnectionLost()
                }
            }

            // The failure is only reported once attempts is at least 1. A state with attempts 0
            // leaves the screen as it is, while attempts 1 or 2 reset it to not-connected and show
            // the failure in the bottom sheet.
            state is UiPaymentProcess.FailedToConnectDevice -> {
                if (state.attempts >= 1) {
                    readerDisconnected()
                    requireView()
                        .findViewById<ClipSDKReaderConnectionBottomSheet>(R.id.readerStatusBottomSheet)
                        .onConnectionFailed()
                }
            }

            // Granted permissions loop back to the same validation that ValidSessionState
            // triggers, so validation runs again with the new grants.
            state == UiPaymentProcess.PermissionsGranted -> {
                viewModel.dispatch(ActionPaymentProcess.ValidateUsePermissions(requireActivity()))
            }

            // Any session dialog is dismissed before the error dialog opens, so the two do not
            // stack.
            state is UiPaymentProcess.ShowErrorDialog -> {
                if (activity != null) {
                    sessionDialog?.dismiss()
                    showErrorDialog(state.error as StatusCode.Transaction, state.message)
                }
            }

            // Updates only the amount, without dispatching Start again as ShowAmount does.
            state is UiPaymentProcess.UpdateAmount -> {
                showAmount(state.amount)
            }

            state is UiPaymentProcess.RequestForTips -> {
                showTips(
                    amount = state.amount,
                    roundTipsType = state.roundingBehavior
                )
            }

            state is UiPaymentProcess.WaitingForCard -> {
                waitingForCard(
                    readerInfo = state.readerInfo,
                    pointsEnabled = state.pointsEnabled,
                    transactionManager = state.transactionManager
                )
            }

            state is UiPaymentProcess.SelectCardApplications -> {
                selectCardApplication(state.applications)
            }

            state == UiPaymentProcess.WaitingForPIN -> {
                waitingForPIN()
            }

            state == UiPaymentProcess.Processing -> {
                startingProcess()
            }

            state is UiPaymentProcess.SelectInstallments -> {
                // The list is copied into an array because the installments view renders an array.
                setInstallments(state.installments.toTypedArray())
            }

            state == UiPaymentProcess.ProcessingPayment -> {
                processingPayment()
            }

            state == UiPaymentProcess.ProcessingPolling -> {
                processingPaymentPolling()
            }

            state == UiPaymentProcess.ProcessingAttemptReconnection -> {
                processingPaymentAttemptReconnection()
            }

            // A finished payment moves on to the receipt screen, and a signature request moves to
            // the signature screen; both carry the basic-payment flag.
            state is UiPaymentProcess.PaymentFinished -> {
                showSendReceiptScreen(
                    paymentTransaction = state.paymentTransaction,
                    isBasicPayment = state.isBasicPayment
                )
            }

            state is UiPaymentProcess.ShowSignature -> {
                showSignature(
                    isBasicPayment = state.isBasicPayment,
                    transaction = state.transaction
                )
            }

            state == UiPaymentProcess.TransactionCanceled -> {
                closeActivityWithError()
            }
        }
    }

    /**
     * Opens at most one error dialog at a time. The flag is set here and cleared only by back,
     * tryAgain or dismissed, which the dialog calls on this fragment as its delegate.
     */
    private fun showErrorDialog(
        error: StatusCode.Transaction,
        message: StatusCode.PaymentSubStatus?
    ) {
        if (activity != null && !isShowingErrorDialog) {
            isShowingErrorDialog = true
            ErrorDialogs.showDialogForError(requireActivity(), error, message, this)
        }
    }

    private fun showAmount(amount: BigDecimal) {
        requireView()
            .findViewById<ClipSDKDynamicAmountView>(R.id.amountView)
            .amount = amount
    }

    /**
     * Shows child 3 of the animator with the location title. Child 3 is also used by
     * startingProcess and selectCardApplication, and the cancel button stays available here.
     */
    private fun waitingForLocation() {
        requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).show()
        if (requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).displayedChild != 3) {
            requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).displayedChild = 3
        }

        requireView().findViewById<TextView>(R.id.componentTitle).apply {
            text = requireContext().getText(R.string.clip_sdk_waiting_for_location)
        }

        requireView().findViewById<ImageButton>(R.id.cancelTransactionButton).show()
    }

    /**
     * Resets the screen to not-connected, then checks the stored connection status to either start
     * the payment or scan for readers.
     */
    private fun waitingForReader() {
        readerDisconnected()
        validateInitialState()
    }

    private fun readerConnected() {
        requireView().findViewById<TextView>(R.id.componentTitle).apply {
            text = getString(R.string.clip_sdk_reader_connected)
        }
    }

    /**
     * Puts the animator back on child 0, renders the card-waiting view with no reader, and sets
     * the not-connected title. The animator's visibility is left as it is.
     */
    private fun readerDisconnected() {
        if (requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).displayedChild != 0) {
            requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).displayedChild = 0
        }
        requireView()
            .findViewById<ClipSDKWaitingForCardView>(R.id.waitingForCardView)
            .render(null)

        requireView().findViewById<TextView>(R.id.componentTitle).apply {
            text = getString(R.string.clip_sdk_reader_not_connected)
        }
    }

    /**
     * Renders the tip options for the amount with the given rounding, then switches to child 1. A
     * normal pick sends the tip at once, while a custom pick opens a dialog to enter the tip
     * amount.
     */
    private fun showTips(amount: BigDecimal, roundTipsType: RoundingBehavior) {
        requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).show()

        requireView()
            .findViewById<ClipSDKTipsView>(R.id.tipsView)
            .render(
                amount,
                roundTipsType
            )

        requireView().findViewById<ClipSDKTipsView>(R.id.tipsView).addTipsListener(object: ClipSDKOnTipsSelectedListener{
            override fun onSelected(selectCustomAmount: Boolean, tip: Tip) {
                if (selectCustomAmount) {
                    waitForCustomTipAmount()
                } else {
                    sendTipSelected(tip)
                }
            }
        })

        if (requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).displayedChild != 1) {
            requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).displayedChild = 1
        }

        requireView().findViewById<TextView>(R.id.componentTitle).text =
            getText(R.string.clip_sdk_tips)
        requireView().findViewById<ImageButton>(R.id.cancelTransactionButton).show()
    }

    /**
     * Opens a cancelable dialog on the end side holding a tip entry view. The entered value is
     * sent as Tip.Amount and the dialog then closes. Cancelling the dialog sends nothing from
     * here, and without a context no dialog opens.
     */
    private fun waitForCustomTipAmount() {
        context?.let { ctx ->
            val view = ClipSDKCustomTipEntryView(ctx)
            val dialog = ClipSDKDialog.Builder(ctx)
                .setCustomView(view)
                .setDialogOrientation(ClipSDKDialog.Orientation.END)
                .cancelable(true)
                .cancelableOnTouchOutside(true)
                .show()
            view.addTipListener {
                sendTipSelected(Tip.Amount(it))
                dialog.dismiss()
            }
        }
    }

    /**
     * The starting-process screen is shown before TipsSelected is dispatched, so the tip options
     * are replaced as soon as one is chosen.
     */
    private fun sendTipSelected(tip: Tip) {
        startingProcess()
        viewModel.dispatch(ActionPaymentProcess.TipsSelected(tip))
    }

    /**
     * Uses child 0, the same child readerDisconnected returns to, but renders it with the reader
     * info, the points flag and the transaction manager.
     */
    private fun waitingForCard(
        readerInfo: ReaderInfo?,
        pointsEnabled: Boolean,
        transactionManager: TransactionManager
    ) {
        if (requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).displayedChild != 0) {
            requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).displayedChild = 0
        }

        requireView()
            .findViewById<ClipSDKWaitingForCardView>(R.id.waitingForCardView)
            .render(
                readerInfo,
                pointsEnabled = pointsEnabled,
                transactionManager
            )

        requireView().findViewById<TextView>(R.id.componentTitle).apply {
            text = getText(R.string.clip_sdk_waiting_for_card)
        }

        requireView().findViewById<ImageButton>(R.id.cancelTransactionButton).show()
    }

    /**
     * Child 5 with the PIN title; the cancel button stays visible.
     */
    private fun waitingForPIN() {
        if (requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).displayedChild != 5) {
            requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).displayedChild = 5
        }

        requireView().findViewById<TextView>(R.id.componentTitle).apply {
            text = getString(R.string.clip_sdk_waiting_for_customer_pin)
        }
        requireView().findViewById<ImageButton>(R.id.cancelTransactionButton).show()
    }

    /**
     * Child 2: each chosen installment is dispatched as InstallmentsSelected.
     */
    private fun setInstallments(installments: Array<Installment>) {
        requireView().findViewById<ClipSDKInstallmentsView>(R.id.installmentsView).render(
            installments
        )
        requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).show()
        if (requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).displayedChild != 2) {
            requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).displayedChild = 2
        }

        requireView().findViewById<ClipSDKInstallmentsView>(R.id.installmentsView)
            .addOnInstallmentListener { installment ->
                viewModel.dispatch(ActionPaymentProcess.InstallmentsSelected(installment))
            }

        requireView().findViewById<TextView>(R.id.componentTitle).apply {
            text = requireContext().getText(R.string.clip_sdk_installments)
        }
        requireView().findViewById<ImageButton>(R.id.cancelTransactionButton).show()
    }

    /**
     * Child 3 with the initiating title; this screen also appears right after a tip is chosen.
     */
    private fun startingProcess() {
        requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).show()
        if (requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).displayedChild != 3) {
            requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).displayedChild = 3
        }

        requireView().findViewById<TextView>(R.id.componentTitle).apply {
            text = requireContext().getText(R.string.clip_sdk_initiating_process_message)
        }
        requireView().findViewById<ImageButton>(R.id.cancelTransactionButton).show()
    }

    /**
     * Renders the application labels in child 3. A click dispatches the clicked position, so
     * position 0 means the first entry of applications. The cancel button is not touched here.
     */
    private fun selectCardApplication(applications: List<String>) {
        requireView()
            .findViewById<ClipSDKSelectCardApplicationView>(R.id.selectCardApplicationView).render(
                applications = applications,
                cardApplicationItemClickListener = object : ClipSDKCardApplicationItemClickListener {
                    override fun itemClicked(position: Int) {
                        viewModel.dispatch(ActionPaymentProcess.ApplicationSelected(position))
                    }
                })
        requireView().findViewById<TextView>(R.id.componentTitle).apply {
            text = requireContext().getText(R.string.clip_sdk_select_a_card)
        }

        if (requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).displayedChild != 3) {
            requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).displayedChild = 3
        }
    }

    /**
     * The processing screens change only the title and keep whichever animator child was shown
     * last. Each one hides the cancel button, so from that point cancelling through the button is
     * no longer offered.
     */
    private fun processingPayment() {
        requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).show()

        requireView().findViewById<TextView>(R.id.componentTitle)
            .apply {
                text = requireContext().getText(R.string.clip_sdk_processing_message)
            }
        requireView().findViewById<ImageButton>(R.id.cancelTransactionButton).hide()
    }

    private fun processingPaymentPolling() {
        requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).show()

        requireView().findViewById<TextView>(R.id.componentTitle).apply {
            text = this@ClipSDKPaymentProcessFragment.getText(R.string.clip_sdk_almost_done_message)
        }
        requireView().findViewById<ImageButton>(R.id.cancelTransactionButton).hide()
    }

    private fun processingPaymentAttemptReconnection() {
        requireView().findViewById<ViewAnimator>(R.id.amountDueViewAnimator).show()

        requireView().findViewById<TextView>(R.id.componentTitle).apply {
            text = this@ClipSDKPaymentProcessFragment.getText(R.string.clip_sdk_checking_network)
        }
        requireView().findViewById<ImageButton>(R.id.cancelTransactionButton).hide()
    }

    /**
     * Dispatches CancelTransaction unconditionally; this fragment makes no check of its own.
     */
    private fun cancelTransactionIfNeeded() {
        viewModel.dispatch(ActionPaymentProcess.CancelTransaction)
    }

    /**
     * Does nothing when the fragment has no activity.
     */
    private fun closeActivityWithError() {
        activity?.let { act ->
            viewModel.dispatch(ActionPaymentProcess.CloseActivityWithError(act))
        }
    }

    /**
     * Passes the payment flag and the transaction, which may be null, to the signature screen
     * under these literal keys through this fragment's own NavController.
     */
    private fun showSignature(isBasicPayment: Boolean, transaction: Transaction?) {
        val data = Bundle().apply {
            putBoolean("clip_is_basic_payment", isBasicPayment)
            putParcelable("clip_transaction_key", transaction)
        }

        findNavController().navigate(
            R.id.action_paymentProcessFragment_to_signatureFragment,
            data
        )
    }

    /**
     * Navigates only when the payment has an id; with a null paymentId nothing happens. The
     * receipt type is stored as a Serializable, and navigation goes through the activity's
     * NavController for R.id.fragment rather than this fragment's own.
     */
    private fun showSendReceiptScreen(
        paymentTransaction: PaymentTransaction,
        isBasicPayment: Boolean
    ) {
        paymentTransaction.paymentId?.let {
            val bundle = Bundle().apply {
                putSerializable(
                    "clip_receipt_type_key",
                    ReceiptType.Send(
                        paymentId = it,
                        amount = paymentTransaction.totalAmount,
                        receiptId = paymentTransaction.receiptId,
                        isBasicPayment = isBasicPayment
                    )
                )
            }

            activity?.let { activity ->
                activity.findNavController(R.id.fragment)?.let { navController ->
                    navController.navigate(
                        R.id.action_paymentProcessFragment_to_sendReceiptFragment,
                        bundle
                    )
                }
            }
        }
    }

    /**
     * Non-cancelable alert stored in sessionDialog. Its only button closes the activity with an
     * error through the view model.
     */
    private fun showInvalidUserError() {
        sessionDialog = ClipSDKDialog.Builder(requireContext())
            .cancelable(false)
            .setTitle(getString(R.string.clip_sdk_login_session_clip_title))
            .setContent(getString(R.string.clip_sdk_login_session_clip_content))
            .positiveText(getString(R.string.clip_sdk_ok))
            .onPositiveClick {
                viewModel.dispatch(ActionPaymentProcess.CloseActivityWithError(requireActivity()))
            }
            .show()
    }

    /**
     * Forwards the request code and the grant results, as a list, so the view model decides the
     * next step.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        viewModel.dispatch(
            ActionPaymentProcess.HandleOnPermissionResult(requestCode, grantResults.toList())
        )
    }

    /**
     * Request code 101 and the location code both re-run permission validation. The session code
     * hands the result to the view model along with the activity, and is skipped when there is no
     * activity. Other codes go to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            101, PaymentUIConstants.REQUEST_CODE_LOCATION -> {
                viewModel.dispatch(ActionPaymentProcess.ValidateUsePermissions(requireActivity()))
            }

            PaymentUIConstants.REQUEST_CODE_SESSION -> {
                activity?.let { act ->
                    viewModel.dispatch(
                        ActionPaymentProcess.ValidateRequestSessionIntent(
                            activity = act,
                            requestCode = requestCode,
                            resultCode = resultCode,
                            data = data
                        )
                    )
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /*
        ErrorDialogsDelegate - UI logic from here
     */

    override fun back() {
        // Each delegate callback clears the flag first so a later error can open a new dialog.
        // Back also cancels the transaction.
        isShowingErrorDialog = false
        cancelTransactionIfNeeded()
    }

    /**
     * Clears the flag, then asks the view model to retry through TryAgain.
     */
    override fun tryAgain() {
        isShowingErrorDialog = false

        viewModel.dispatch(ActionPaymentProcess.TryAgain)
    }

    override fun dismissed() {
        isShowingErrorDialog = false
        // Dismissing clears the flag and asks the view model to clear its dialogs.
        viewModel.dispatch(ActionPaymentProcess.ClearDialogs)
    }
}
