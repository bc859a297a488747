/*
 * Callback for a chosen tip, with a flag for whether a custom amount was selected.
 */
package com.ixvavex.paymentui.views.payment.components.tips

import com.ixvavex.payments.models.payment.external.Tip

public interface ClipSDKOnTipsSelectedListener {
    public fun onSelected(selectCustomAmount: Boolean, tip: Tip)
}
