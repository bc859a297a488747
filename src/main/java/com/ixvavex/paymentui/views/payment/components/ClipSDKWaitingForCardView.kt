/*
 * Shows the waiting-for-card screen: an animation chosen by reader type, plus a banner that
 * switches between card and points payment. render is the entry point. It stores the transaction
 * manager, restyles the banner from the current and previous payment method, then starts the
 * animation. The click listener set at inflation reads that stored manager, so taps before the
 * first render, or after a render with no manager, do nothing. Within this view the banner's
 * colors change only from render.
 */
package com.ixvavex.paymentui.views.payment.components

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.ixvavex.common_ui.extensions.visibleIf
import com.ixvavex.payments.models.payment.external.PaymentMethod
import com.ixvavex.paymentui.R
import com.ixvavex.paymentui.extensions.animateColor
import com.ixvavex.paymentui.extensions.animateVisibility
import com.ixvavex.paymentui.transactor.TransactionManager
import com.ixvavex.terminal.models.ReaderInfo
import com.ixvavex.terminal.reader.ReaderType
import kotlinx.android.synthetic.main.clip_sdk_view_waiting_for_card.view.*

internal class ClipSDKWaitingForCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // Replaced on every render; the banner click listener reads it, so it must be set before a tap
    // can change the method.
    private var transactionManager: TransactionManager? = null
    private val layoutId = R.layout.clip_sdk_view_waiting_for_card

    init {
        inflate(context, layoutId, this)
        onViewCreated()
    }

    private fun onViewCreated() {
        // Tapping the points banner toggles between card and points payment
        payWithPointsContainer.setOnClickListener {
            // Card becomes Points; any other value, including null when no manager is stored,
            // becomes Card.
            val paymentMethod = if (transactionManager?.paymentMethod == PaymentMethod.Card) PaymentMethod.Points else PaymentMethod.Card
            transactionManager?.changePaymentMethod(paymentMethod)
        }
    }

    fun render(readerInfo: ReaderInfo?, pointsEnabled: Boolean = true, transactionManager: TransactionManager? = null) {
        this.transactionManager = transactionManager

        // Set before setAnimation so image assets used by the chosen animation are looked up in
        // this folder.
        waitingForCardLottieAnimator.imageAssetsFolder = "images/"

        transactionManager?.run {
            setPayWithPointsState(paymentMethod, previousPaymentMethod)
        }
        // Shown only when points are enabled and a reader is present; with no reader the banner
        // stays hidden even if points are allowed.
        payWithPointsContainer.visibleIf { pointsEnabled && readerInfo != null }

        // A null result, from a missing readerInfo or a missing type, picks the not-connected
        // animation; DSpread readers are split by reader version, and every other type shares one
        // animation.
        when (readerInfo?.type) {
            ReaderType.DSpread -> {
                if (readerInfo.isDspreadReaderV2) {
                    waitingForCardLottieAnimator.setAnimation("clip_sdk_plus_two_waiting_card.json")
                } else {
                    waitingForCardLottieAnimator.setAnimation("clip_sdk_plus_one_waiting_card.json")
                }
            }
            null -> {
                waitingForCardLottieAnimator.setAnimation("clip_sdk_dspread_not_connected.json")
            }
            else -> {
                waitingForCardLottieAnimator.setAnimation("clip_sdk_dspread_waiting_for_card.json")
            }
        }

        waitingForCardLottieAnimator.playAnimation()
    }

    // Animates only when the method differs from the previous one, so a render with an unchanged
    // method keeps the current colors. Points shows the close icon (0 is View.VISIBLE) and moves
    // to a black banner with white icon and text; Card reverses each change and hides the close
    // icon; any other method changes nothing.
    private fun setPayWithPointsState(paymentMethod: PaymentMethod, previousPaymentMethod: PaymentMethod) {
        if (paymentMethod != previousPaymentMethod) {
            when (paymentMethod) {
                PaymentMethod.Points -> {
                    payWithPointsClose.animateVisibility(0)
                    payWithPointsIcon.animateColor(R.color.clip_sdk_gray_10, R.color.clip_sdk_white)
                    payWithPointsContainer.animateColor(R.color.clip_sdk_gray_3, R.color.clip_sdk_black)
                    payingWithPointsTextView.animateColor(R.color.clip_sdk_gray_10, R.color.clip_sdk_white)
                    payingWithPointsTextView.text = context.getText(R.string.clip_sdk_paying_with_points)
                }
                PaymentMethod.Card -> {
                    payWithPointsClose.animateVisibility(INVISIBLE)
                    payWithPointsIcon.animateColor(R.color.clip_sdk_white, R.color.clip_sdk_gray_10)
                    payWithPointsContainer.animateColor(R.color.clip_sdk_black, R.color.clip_sdk_gray_3)
                    payingWithPointsTextView.animateColor(R.color.clip_sdk_white, R.color.clip_sdk_gray_10)
                    payingWithPointsTextView.text = context.getText(R.string.clip_sdk_pay_with_points_question)
                }
                else -> {}
            }
        }
    }
}
