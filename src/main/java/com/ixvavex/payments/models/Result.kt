/*
 * Holds either a success value or an error, and type reports which branch this is.
 */
package com.ixvavex.payments.models

sealed class Result<V, E> {

    class Success<V, E>(val result: V) : Result<V, E>()
    class Failed<V, E>(val error: E) : Result<V, E>()

    val type: ResultType get() = when (this) {
        is Success -> {
            ResultType.SUCCESS
        }
        is Failed -> {
            ResultType.FAILED
        }
    }
}
