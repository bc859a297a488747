/*
 * Enqueue-only abstraction; Jobs implements it by handing each job to its JobManager.
 */
package com.ixvavex.payments.jobs

import com.birbit.android.jobqueue.Job

interface JobQueue {
    fun addJobInBackground(job: Job)
}
