/*
 * Gives implementers a default toJSON that serializes them through Gson.
 */
package com.ixvavex.common

import com.google.gson.Gson

interface JsonConvertable {
    fun toJSON(): String = Gson().toJson(this)
}
