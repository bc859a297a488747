/*
 * Raised for a cancel that is too old; RequestJob cancels, not retries.
 */
package com.ixvavex.payments.jobs

class OutdatedException(message: String): Exception(message)
