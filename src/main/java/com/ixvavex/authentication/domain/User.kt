/*
 * Holds a signed-in user's email, token and country, and decides whether the stored session can be
 * reused without refreshing. isAlive requires the stored sync date to equal today's date and the
 * token's expiry to be at least 17 days away.
 */
package com.ixvavex.authentication.domain

import com.auth0.android.jwt.JWT
import com.ixvavex.common.JsonConvertable
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

class User(
    val email: String,
    val authToken: String,
    val country: String,
    private val lastSyncDate: String?
) : JsonConvertable, Serializable {


    override fun toJSON(): String {
        return super.toJSON()
    }

    fun isAlive(): Boolean {
        val currentDate = getCurrentDate()

        // A null lastSyncDate always gives false; dates compare as MM-dd-yyyy strings, so a sync
        // dated yesterday fails even if the token is fresh.
        return lastSyncDate?.let {
            it == currentDate && tokenExpirationIsFar(authToken)
        } ?: run {
            false
        }
    }

    /**
     * return true if the token does not expire within minDaysToRefresh()
     */
    private fun tokenExpirationIsFar(jwtToken: String): Boolean {
        val expDate = getExpDateFromJwt(jwtToken)
        val todayDate = System.currentTimeMillis()
        val differenceInMillis = expDate - todayDate

        // Example: a token expiring in 20 days passes, while one expiring in 10 days, already
        // expired, or read as 0 fails.
        return expDate > todayDate && differenceInMillis >= minDaysToRefresh()
    }

    /**
     * get the Expiration time date Long from jwt token
     */
    private fun getExpDateFromJwt(jwtToken: String): Long {
        // Tokens of 43 characters or fewer are not parsed and count as expiring at 0, as does a
        // token without an exp claim.
        return if (jwtToken.length > 43) {
            JWT(jwtToken).expiresAt?.time ?: 0
        } else {
            0
        }
    }

    /**
     * amount of time to expire the token to refresh
     */
    private fun minDaysToRefresh() = TimeUnit.DAYS.toMillis(17)

    companion object {
        private const val EXP_TIME = 35
        fun getCurrentDate(): String {
            // Formats with the device's default locale and time zone, so lastSyncDate must be
            // written in this same format to match.
            return SimpleDateFormat("MM-dd-yyyy", Locale.getDefault()).format(System.currentTimeMillis())
        }
    }

}
