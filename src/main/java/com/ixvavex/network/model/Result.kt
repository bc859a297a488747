/*
 * Two-way outcome of a call: a typed value or an HttpError.
 */
package com.ixvavex.network.model

import com.ixvavex.common.models.HttpError

sealed class Result<out T> {
    class Success<out T>(val value: T) : Result<T>()
    class Failure<out T>(val exception: HttpError) : Result<T>()
}
