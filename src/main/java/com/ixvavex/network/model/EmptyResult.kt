/*
 * Outcome of a call with no payload: success, or an HttpError.
 */
package com.ixvavex.network.model

import com.ixvavex.common.models.HttpError

sealed class EmptyResult {
    object Success : EmptyResult()
    class Failure(val exception: HttpError) : EmptyResult()
}
