/*
 * Converts a Transaction into a ClipTransaction field by field. It reshapes only three values: the
 * installment, the created date and the coordinates.
 */
package com.ixvavex.payments.extensions

import com.ixvavex.payments.models.Location
import com.ixvavex.payments.models.Transaction
import com.ixvavex.payments.models.transaction.ClipTransaction

/**
 * The installment becomes its numberOnMonths as a string, or null if there is no installment.
 */
fun Transaction.toClipTransaction(): ClipTransaction {
    // Arguments are positional, so their order must match the constructor. A Location is built
    // only when both coordinates are non-null.
    return ClipTransaction(
        receiptNumber, baseAmount, tip, amount,
        cardType, cardLast4,
        installment?.numberOnMonths()?.toString(),
        walletAmount, walletType, walletSubType, invoiceNumber, status,
        currencyType,
        createdDate.time, if (latitude != null && longitude != null) Location(
            latitude.toDouble(), longitude.toDouble()
        ) else null
    )
}
