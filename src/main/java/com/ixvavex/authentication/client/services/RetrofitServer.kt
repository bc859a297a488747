/*
 * Builds the Retrofit instance for the Endpoint API through ClipServer, adding the given converter
 * factories before the main build so they apply to it.
 */
package com.ixvavex.authentication.client.services

import com.ixvavex.network.ClipServer
import retrofit2.Converter
import retrofit2.Retrofit

class RetrofitServer constructor(
    mainURL: String,
    private val converters: List<Converter.Factory>,
    private val isDebug: Boolean
) : ClipServer<Endpoint>(Endpoint::class.java, mainURL) {

    override fun build(): Retrofit {
        api.addConverters(converters)
        return api.main(isDebug)
    }
}
