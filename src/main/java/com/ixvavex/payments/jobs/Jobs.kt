/*
 * Process-wide job queue built on the birbit JobManager. setupWithContext must run before jobs are
 * added; until then addJobInBackground does nothing. Calling setup again replaces the manager.
 */
package com.ixvavex.payments.jobs

import android.content.Context
import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.config.Configuration

object Jobs: JobQueue {

    /**
     * Null until setupWithContext runs; the safe call below drops jobs silently while it is null.
     */
    private var manager: JobManager? = null

    fun setupWithContext(context: Context) {
        // Keeps between one and three consumers, and idle consumers stay alive for 120 seconds.
        val config = Configuration.Builder(context)
            .minConsumerCount(1)
            .maxConsumerCount(3)
            .loadFactor(3)
            .consumerKeepAlive(120)

        this.manager = JobManager(config.build())
    }

    override fun addJobInBackground(job: Job) {
        this.manager?.addJobInBackground(job)
    }
}
