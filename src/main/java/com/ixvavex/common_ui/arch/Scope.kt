/*
 * Coroutine scope that combines a UI dispatcher with a SupervisorJob, so a failing child leaves
 * its siblings running. Call initScope before launching, because the lateinit job in Impl is unset
 * until then; destroyScope cancels every child.
 */
package com.ixvavex.common_ui.arch

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

interface Scope : CoroutineScope {
    var job: Job
    val uiDispatcher: CoroutineDispatcher

    override val coroutineContext: CoroutineContext
        get() = uiDispatcher + job

    fun initScope() {
        job = SupervisorJob()
    }

    fun destroyScope() {
        job.cancel()
    }

    class Impl constructor(override val uiDispatcher: CoroutineDispatcher) : Scope {

        override lateinit var job: Job

    }

}
