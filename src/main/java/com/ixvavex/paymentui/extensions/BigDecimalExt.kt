/*
 * Wraps a BigDecimal amount in a ClipSDKAmountContainer; internal, so it can be used only inside
 * this module.
 */
package com.ixvavex.paymentui.extensions

import com.ixvavex.paymentui.views.custom.payment.ClipSDKAmountContainer
import java.math.BigDecimal

internal fun BigDecimal.amountContainer(): ClipSDKAmountContainer = ClipSDKAmountContainer(this)
