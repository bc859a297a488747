/*
 * Builds tracking ids whose first digit encodes the type, followed by 19 random alphanumerics,
 * giving 20-character ids.
 */
package com.ixvavex.network.model

import java.util.Random

enum class TrackingType {
    Reseller, Clip, Other, None;
    
    fun generateTrackingId(): String? {
        val random = randomStringWithLength(19)
        val id=when(this){
            Clip -> "1"
            Reseller -> "2"
            Other -> "3"
            // None returns null here, and the random string made above goes unused.
            None -> return null
        }
        return id + random
    }

    private fun randomStringWithLength(size: Int): String {
        val AB = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        val rnd = Random()

        val sb = StringBuilder(size)
        for (i in 0 until size)
            sb.append(AB[rnd.nextInt(AB.length)])
        return sb.toString()
    }
}
