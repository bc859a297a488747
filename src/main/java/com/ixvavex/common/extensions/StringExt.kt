/*
 * Null or empty strings return false before the platform email pattern runs.
 */
package com.ixvavex.common.extensions

import android.util.Patterns

fun String?.isValidEmail(): Boolean {
    return if(this.isNullOrEmpty()) false else Patterns.EMAIL_ADDRESS.matcher(this).matches()
}
