/*
 * Outcome of a fetch that may come from cache: a fresh value, a cached value, or an HttpError.
 */
package com.ixvavex.network.model

import com.ixvavex.common.models.HttpError

sealed class CachedResult<out T> {
    class Success<out T>(val value: T) : CachedResult<T>()
    class CachedSuccess<out T>(val value: T): CachedResult<T>()
    class Failure<out T>(val exception: HttpError) : CachedResult<T>()
}
