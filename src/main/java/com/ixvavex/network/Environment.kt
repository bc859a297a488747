/*
 * Holds the base URL that Network.provideUrl returns for Retrofit.
 */
package com.ixvavex.network

data class Environment(val mainUrl: String)
