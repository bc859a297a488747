/*
 * Builds a serializable card record from a device's string map, with JSON keys set by
 * @SerializedName for Gson. The constructor fills the track, KSN, service-code and cardholder
 * fields in one pass. It defaults blank track lengths to "0". setCvv later adds the CVV and postal
 * code. The two computed properties read the stored track2 and service code each time they are
 * accessed.
 */
package com.ixvavex.payments.models.payment.internal.cards

import com.google.gson.annotations.SerializedName
import com.ixvavex.payments.models.payment.external.CVV
import java.util.Hashtable

class SwipeCard : Card {
    @SerializedName("format_id")
    val formatId: String?

    @SerializedName("card_no")
    val cardNumber: String?

    @SerializedName("cvv")
    var cvv: String? = null

    /**
     * Stays null unless setCvv runs, and it is always written together with cvv.
     */
    @SerializedName("zipcode")
    var postalCode: String? = null

    @SerializedName("exp_date")
    var expirationDate: String?

    @SerializedName("ksn")
    val ksn: String?

    @SerializedName("servicecode")
    val serviceCode: String?

    @SerializedName("encTracks")
    val encTracks: String?

    @SerializedName("track1")
    val track1: String?

    @SerializedName("track2")
    val track2: String?

    @SerializedName("track3")
    val track3: String?

    @SerializedName("t1_len")
    val track1Length: String

    @SerializedName("t2_len")
    val track2Length: String

    @SerializedName("t3_len")
    val track3Length: String

    @SerializedName("customer")
    val customer: Customer

    /**
     * Only the encrypted track2 value decides this, and both a null value and an empty string
     * count as missing.
     */
    val isMissingTrackInfo: Boolean
        get() = track2.isNullOrEmpty()

    val isChipCard: Boolean
        get() {
            if (serviceCode == null) {
                return false
            }
            // A one-character code is rejected. With "601" the first char is '6', so the result is
            // true.
            if (serviceCode.length > 1) {
                val ch = serviceCode[0]
                return ch == '2' || ch == '6'
            }
            return false
        }

    /**
     * Every lookup uses a fixed device key, such as "maskedPAN" for cardNumber or "expiryDate" for
     * expirationDate.
     */
    constructor(deviceInfo: Hashtable<String, String>) {
        this.formatId = deviceInfo["formatID"]
        this.cardNumber = deviceInfo["maskedPAN"]
        this.expirationDate = deviceInfo["expiryDate"]
        // Falls back to the track KSN when no KSN was reported
        ksn = if (!deviceInfo["ksn"].isNullOrEmpty())
            // Example: ksn="" and trackksn="FF01" gives "FF01". ksn="AB" wins regardless of
            // trackksn.
            deviceInfo["ksn"] else
            deviceInfo["trackksn"]
        this.serviceCode = deviceInfo["serviceCode"]
        encTracks = deviceInfo["encTracks"]
        track1 = deviceInfo["encTrack1"]
        track2 = deviceInfo["encTrack2"]
        track3 = deviceInfo["encTrack3"]
        val t1len = deviceInfo["track1Length"] ?: ""
        val t2len = deviceInfo["track2Length"] ?: ""
        val t3len = deviceInfo["track3Length"] ?: ""
        // A missing "track1Length" becomes "" through the elvis and then "0", so Gson always gets
        // a value for t1_len.
        track1Length = if (t1len.isNotEmpty()) t1len else "0"
        track2Length = if (t2len.isNotEmpty()) t2len else "0"
        track3Length = if (t3len.isNotEmpty()) t3len else "0"
        // A missing cardholder name gives the Customer an empty string rather than null.
        customer = Customer(deviceInfo["cardholderName"] ?: "", "")
    }

    fun setCvv(cvv: CVV) {
        this.cvv = cvv.cvv
        this.postalCode = cvv.postalCode
    }

    fun hasTrackLength(): Boolean {
        return false
    }
}
