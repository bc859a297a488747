/*
 * Sealed request result: loading, success with data, or failure wrapping an HttpError, each built
 * through the companion factories.
 */
package com.ixvavex.common.models

sealed class RequestState<out T> {
    companion object {
        fun <T> loading() = Loading<T>()
        fun <T> success(data: T) = Success<T>(data)
        fun <T> failed(error: HttpError) = Failed<T>(error)
    }

    class Loading<out T> : RequestState<T>()
    data class Success<out T>(val data: T) : RequestState<T>()
    data class Failed<out T>(val error: HttpError) : RequestState<T>()
}
