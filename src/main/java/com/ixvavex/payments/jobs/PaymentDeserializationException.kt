/*
 * Raised when stored payment JSON rebuilds as null; the job is then cancelled.
 */
package com.ixvavex.payments.jobs

class PaymentDeserializationException(message: String): Exception(message)
