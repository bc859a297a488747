/*
 * Builds the string maps passed to search, one builder per criterion: card last four digits,
 * receipt number, a single date, or a date range. Every map carries the page number as text and a
 * timezone ID, and @JvmStatic lets Java callers reach the builders without INSTANCE.
 */
package com.ixvavex.payments.history.domain.requests

import java.util.Calendar
import java.util.TimeZone

// Dates are sent as epoch seconds: the last three (millisecond) digits are dropped.
object SearchParamsRequest {
    @JvmStatic
    fun byCardNumber(cardNumber: String, page: Int): Map<String, String>{
        return mapOf(
            "page" to page.toString(),
            "last4" to cardNumber,
            "timezone" to TimeZone.getDefault().id
        )
    }

    @JvmStatic
    fun byReceiptNumber(receiptNumber: String, page: Int): Map<String, String>{
        return mapOf(
            "page" to page.toString(),
            "receipt_no" to receiptNumber,
            "timezone" to TimeZone.getDefault().id
        )
    }

    @JvmStatic
    fun byDate(date: Calendar, page: Int): Map<String, String>{
        return mapOf(
            "page" to page.toString(),
            "date" to date.time.time.toString().substring(0, date.time.time.toString().length - 3),
            "timezone" to date.timeZone.id
        )
    }

    @JvmStatic
    fun byDateRange(dateFrom: Calendar, dateTo: Calendar, page: Int): Map<String, String>{
        return mapOf(
            "page" to page.toString(),
            "from" to dateFrom.time.time.toString().substring(0, dateFrom.time.time.toString().length - 3),
            "to" to dateTo.time.time.toString().substring(0, dateTo.time.time.toString().length - 3),
            "timezone" to dateFrom.timeZone.id
        )
    }
}
