/*
 * Holds the email address a receipt goes to; the field is mutable.
 */
package com.ixvavex.payments.history.domain.requests

data class EmailReceiptRequest(
    var email: String
)
