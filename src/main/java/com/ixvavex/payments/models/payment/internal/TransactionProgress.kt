/*
 * Names two payment transaction stages as plain constants with no data.
 */
package com.ixvavex.payments.models.payment.internal

enum class TransactionProgress {
    Step1, Step2
}
