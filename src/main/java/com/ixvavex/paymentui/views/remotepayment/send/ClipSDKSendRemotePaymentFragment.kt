package com.ixvavex.paymentui.views.remotepayment.send

import androidx.fragment.app.Fragment

/**
 * The send step of a remote payment (its screen comes with the remote payment job).
 */
class ClipSDKSendRemotePaymentFragment : Fragment()
