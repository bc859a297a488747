/*
 * Null-safe writes of one key each; every call opens its own editor and applies asynchronously.
 */
package com.ixvavex.storage.extensions

import android.content.SharedPreferences

/**
 * A null value removes the key.
 */
internal inline fun SharedPreferences?.saveString(key: String, value: String?) =
    this?.edit()?.putString(key, value)?.apply()

internal inline fun SharedPreferences?.saveInt(key: String, value: Int) =
        this?.edit()?.putInt(key, value)?.apply()
