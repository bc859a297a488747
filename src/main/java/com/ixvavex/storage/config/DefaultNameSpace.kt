/*
 * Builds a default storage namespace from the package name, or uses a fixed name if that lookup
 * throws.
 */
package com.ixvavex.storage.config

import android.content.Context

object DefaultNameSpace{
    fun default(context: Context): String {
        return try {
            "default.${context.packageName!!}"
        } catch (e: RuntimeException) {
            "com.ixvavex.storage.default.db"
        }
    }
}
