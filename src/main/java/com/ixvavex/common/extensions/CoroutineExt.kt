package com.ixvavex.common.extensions

import com.ixvavex.common.models.HttpError
import com.ixvavex.common.models.RequestState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onStart

/**
 * Main thread: listener callbacks and LiveData values are delivered here.
 */
val uiThread: CoroutineContext = Dispatchers.Main

/**
 * Background thread for blocking calls (network, storage, delays).
 */
val bgThread: CoroutineContext = Dispatchers.IO

/**
 * Every request flow starts with Loading, and an exception thrown inside it ends as a Failed state.
 */
fun <T> Flow<RequestState<T>>.applyCommonSideEffects(): Flow<RequestState<T>> =
    onStart { emit(RequestState.loading()) }
        .catch { emit(RequestState.failed(if (it is HttpError) it else HttpError(it))) }
