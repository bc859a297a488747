/*
 * Outcome holding either a typed value or an HttpError, shaped like Result.
 */
package com.ixvavex.network.model

import com.ixvavex.common.models.HttpError

sealed class OptionalResult<out T> {
    class Success<out T>(val value: T) : OptionalResult<T>()
    class Failure<out T>(val exception: HttpError) : OptionalResult<T>()
}
