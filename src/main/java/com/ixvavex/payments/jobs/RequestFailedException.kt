/*
 * Carries the HTTP status of a rejected request; RequestJob cancels the job.
 */
package com.ixvavex.payments.jobs

class RequestFailedException(val status: Int): Exception()
