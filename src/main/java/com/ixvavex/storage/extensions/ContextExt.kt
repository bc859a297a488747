/*
 * Opens the private preferences file named namespace; a null Context gives null.
 */
package com.ixvavex.storage.extensions

import android.content.Context

internal inline fun Context?.getPrefs(namespace: String) = this?.getSharedPreferences(namespace ,Context.MODE_PRIVATE)
