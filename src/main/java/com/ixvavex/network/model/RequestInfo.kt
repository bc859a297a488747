/*
 * Header values read by HeaderInterceptor; the default User-Agent embeds the device model and SDK
 * level, e.g. model X on SDK 30 gives "Android: (X; Android 30;)".
 */
package com.ixvavex.network.model

data class RequestInfo(var accessToken: String? = null,
                       var userAgent: String = String.format("Android: (%s; Android %s;)",
                               android.os.Build.MODEL,
                               android.os.Build.VERSION.SDK_INT),
                       var trackingId: String? = null,
                       val acceptHeader: String = "application/vnd.com.ixvavex.v1+json")
