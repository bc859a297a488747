/*
 * Base class for the payment jobs. It logs when a job is added or cancelled and turns the
 * exception thrown by onRun into the library's retry decision.
 */
package com.ixvavex.payments.jobs

import android.util.Log
import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import java.io.IOException

abstract class RequestJob: Job {

    protected constructor(params: Params): super(params)

    override fun onAdded() {
        Log.d("RequestJob", "Added Job: $this")
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        Log.d("RequestJob", "Cancelled Job: $cancelReason, with exception: ${throwable?.message}, Job info: $this")
    }

    /**
     * NetworkFailedException and IOException, such as a connection dropped during execute(), are
     * retried. Every other throwable is cancelled, including RequestFailedException,
     * OutdatedException and PaymentDeserializationException.
     */
    override fun shouldReRunOnThrowable(throwable: Throwable,
                                        runCount: Int,
                                        maxRunCount: Int): RetryConstraint {
        return when (throwable) {
            is NetworkFailedException,
            is IOException -> {
                RetryConstraint.RETRY
            }
            is RequestFailedException -> {
                RetryConstraint.CANCEL
            }
            else -> RetryConstraint.CANCEL
        }
    }
}
