package com.ixvavex.paymentui.views.receipt

import androidx.fragment.app.Fragment

/**
 * The send-receipt step of a card payment (its screen comes with the card payment job).
 */
class ClipSDKSendReceiptFragment : Fragment()
