/*
 * Holds the msisdn a receipt is texted to; the field is mutable.
 */
package com.ixvavex.payments.history.domain.requests

data class SMSReceiptRequest(
    var msisdn: String
)
