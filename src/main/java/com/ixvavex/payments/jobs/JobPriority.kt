/*
 * Priority values passed to job Params; the jobs shown here all use HIGH (1000).
 */
package com.ixvavex.payments.jobs

internal object JobPriority {
    var LOW = 0
    var MID = 500
    var HIGH = 1000
}
