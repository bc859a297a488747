/*
 * Signals a retryable failure; RequestJob answers it with RETRY.
 */
package com.ixvavex.payments.jobs

class NetworkFailedException: Exception()
