/*
 * Builds query-parameter maps for remote payment searches, with one factory per criterion; every
 * map carries page_number as text and ecommerce as "true", plus the criterion's own keys.
 */
package com.ixvavex.payments.remotepayment.domain.requests

import com.ixvavex.common.extensions.getServerTimeFormat
import com.ixvavex.payments.remotepayment.domain.RemotePaymentFilter
import java.util.Calendar

object SearchParamsRequest {

    @JvmStatic
    fun byRequestNumber(requestCode: String, page: Int): Map<String, String> {
        return mapOf(
            "page_number" to page.toString(),
            "payment_request_code" to requestCode,
            "ecommerce" to ECOMMERCE
        )
    }

    @JvmStatic
    fun byConsumerEmail(consumerEmail: String, page: Int): Map<String, String> {
        return mapOf(
            "page_number" to page.toString(),
            "consumer_email" to consumerEmail,
            "ecommerce" to ECOMMERCE
        )
    }

    @JvmStatic
    fun byStatus(status: RemotePaymentFilter, page: Int): Map<String, String> {
        // Built as a mutable map so that status_code can be left out: PENDING on page 2 gives
        // page_number 2, ecommerce true and status_code 0, while ALL gives only the first two
        // entries.
        return mutableMapOf<String, String>().apply {
            this["page_number"] = page.toString()
            this["ecommerce"] = ECOMMERCE
            status.code?.let { this["status_code"] = it.toString() }
        }
    }

    @JvmStatic
    fun byAmount(amount: String, page: Int): Map<String, String> {
        return mapOf(
            "page_number" to page.toString(),
            "amount" to amount,
            "ecommerce" to ECOMMERCE
        )
    }

    @JvmStatic
    fun byDate(date: Calendar, page: Int): Map<String, String> {
        // getServerTimeFormat turns the Calendar into text before it goes into the map.
        val newDate = date.getServerTimeFormat()
        return mapOf(
            "page_number" to page.toString(),
            "date" to newDate,
            "ecommerce" to ECOMMERCE
        )
    }

    @JvmStatic
    fun byDateRange(dateFrom: Calendar, dateTo: Calendar, page: Int): Map<String, String> {
        // Both ends use the same formatting, and nothing checks that from comes before to.
        val from = dateFrom.getServerTimeFormat()
        val to = dateTo.getServerTimeFormat()

        return mapOf(
            "page_number" to page.toString(),
            "from" to from,
            "to" to to,
            "ecommerce" to ECOMMERCE
        )
    }

    private const val ECOMMERCE = "true"
}
