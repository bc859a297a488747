/*
 * Rounds an amount to two decimals, formats it with currencyString and splits the text at its
 * first '.' into a whole part and a cents part that keeps the point.
 */
package com.ixvavex.paymentui.views.custom.payment

import com.ixvavex.common.extensions.currencyString
import java.math.BigDecimal
import java.math.RoundingMode

internal data class ClipSDKAmountContainer(val value: BigDecimal) {
    val dollarsString: String
    val centsString: String

    init {
        // HALF_UP turns 2.345 into 2.35 and 2.344 into 2.34.
        val decimal = value.setScale(2, RoundingMode.HALF_UP)
        val currencyString = decimal.currencyString
        // If the formatted text has no '.', indexOf gives -1 and the substring calls throw, so
        // currencyString must produce a point.
        val decimalPointPos = currencyString.indexOf('.')

        dollarsString = currencyString.substring(0, decimalPointPos)
        centsString = ".${currencyString.substring(decimalPointPos + 1, currencyString.length)}"
    }
}
