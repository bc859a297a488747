package com.ixvavex.common.extensions

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import com.google.gson.Gson

fun <T> String.toObject(clazz: Class<T>): T? = Gson().fromJson(this, clazz)

/**
 * Logs which callback of [source] ran (the calling method's name).
 */
fun info(source: Any) {
    val caller = Thread.currentThread().stackTrace.getOrNull(2)?.methodName
    Log.i(source.javaClass.simpleName, "$caller")
}

/**
 * A LiveData of [source]'s values mapped by [mapper] while it is observed.
 */
fun <X, Y> map(source: LiveData<X>, mapper: (X) -> Y): LiveData<Y> = Transformations.map(source, mapper)
