/*
 * Unit conversion, clamping and money formatting helpers for numbers. The currencyString output is
 * the base that the stripped, BBPOS and Long variants reshape by removing its fixed separators.
 */
package com.ixvavex.common.extensions

import android.content.res.Resources
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

const val GROUPING_SEPARATOR = ','
const val DECIMAL_SEPARATOR = '.'

val Float.dpToPx: Float
    get() = (this * Resources.getSystem().displayMetrics.density)

fun Float.clamp(lower: Float, higher: Float): Float = max(lower, min(higher, this))

fun Float.max(value: Float): Float = Math.max(this, value)

/**
 * Scales by 100 and truncates toward zero through toInt, so 0.257 gives "25%".
 */
fun Double.percentageString(): String {
    var sum = (this * 100.toDouble()).toInt().toString()
    return "${sum}%"
}

val Float.bigDecimal: BigDecimal
    get() = BigDecimal(this.toDouble())
val Int.bigDecimal: BigDecimal
    get() = BigDecimal(this)
val Double.bigDecimal: BigDecimal
    get() = BigDecimal(this)

/**
 * Separators are set to ',' and '.' whatever the default locale, and there are always two
 * decimals, so 1234.5 becomes "1,234.50".
 */
val BigDecimal.currencyString: String
    get() {
        val aux = DecimalFormatSymbols(Locale.getDefault())
        aux.decimalSeparator = DECIMAL_SEPARATOR
        aux.groupingSeparator = GROUPING_SEPARATOR
        return DecimalFormat("#0.##", aux).apply {
            minimumFractionDigits = 2
            maximumFractionDigits = 2
            groupingSize = 3
            isGroupingUsed = true
        }
            .format(this)
    }

fun BigDecimal.scale2RoundHalfUp(): BigDecimal = this.setScale(2, BigDecimal.ROUND_HALF_UP)

val BigDecimal.currencyDecimalStrippedString: String
    get() = currencyString
        .replace(DECIMAL_SEPARATOR.toString(), "")
        .replace(GROUPING_SEPARATOR.toString(), "")
        .trimStart('0')

val BigDecimal.currencyStringBBPOS: String
    get() = currencyString.replace(GROUPING_SEPARATOR.toString(), "")

/**
 * Removes both separators and leading zeros to give the amount in hundredths, so 12.5 formats as
 * "12.50" and then yields 1250.
 */
val BigDecimal.currencyDecimalStrippedLong: Long
    get() = currencyString
        .replace(DECIMAL_SEPARATOR.toString(), "")
        .replace(GROUPING_SEPARATOR.toString(), "")
        .trimStart('0')
        .toLong()
