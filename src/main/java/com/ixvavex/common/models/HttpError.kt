/*
 * Exception that carries an HTTP status code and an optional error response body; when it wraps a
 * throwable, the status code stays at 500.
 */
package com.ixvavex.common.models

import okhttp3.ResponseBody

class HttpError : Exception {

    constructor(throwable: Throwable) : super(throwable)
    constructor(
        errorMessage: String?, statusCode: Int, response: ResponseBody?
    ) : super(errorMessage) {
        this.statusCode = statusCode
        this.response = response
    }

    var statusCode = 500

    var response: ResponseBody? = null
}
