package com.ixvavex.payments.remotepayment.domain.responses

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.math.BigDecimal
import java.util.Date

/**
 * Remote payment info response model.
 *
 * @property requestNumber represents the remote payment request number (can be null)
 * @property requestCode represents the remote payment request code
 * @property status represents the current remote payment request status
 * @property createdDate represents the remote payment request created date
 * @property customerEmail represents the remote payment request customer email
 * @property dueDate represents the remote payment request due date (expiration date)
 * @property amount represents the amount to be charged of the remote payment request
 * @property link represents the remote payment link (can be null)
 */
data class RemotePaymentInfoResponse(
    @SerializedName("amount")
    val amount: BigDecimal,
    @SerializedName("message")
    val message: String,
    @SerializedName("consumer_email")
    val customerEmail: String,
    @SerializedName("payment_request_code")
    val requestCode: String,
    @SerializedName("payment_request_status")
    val status: RemotePaymentStatus,
    @SerializedName("created_at")
    val createdDate: Date,
    @SerializedName("expires_at")
    val dueDate: Date,
    @SerializedName("request_number")
    val requestNumber: String? = null,
    @SerializedName("payment_link")
    val link: String? = null
) : Parcelable {
    /**
     * Fields are read back in the exact order writeToParcel writes them; reordering either side
     * shifts every later value and breaks the casts.
     */
    companion object CREATOR : Parcelable.Creator<RemotePaymentInfoResponse> {
        /**
         * Status travels as its enum name, so renaming a constant makes valueOf throw on parcels
         * written before the rename.
         */
        override fun createFromParcel(source: Parcel) = RemotePaymentInfoResponse(
            source.readSerializable() as BigDecimal,
            source.readString() as String,
            source.readString() as String,
            source.readString() as String,
            RemotePaymentStatus.valueOf(source.readString() as String),
            source.readSerializable() as Date,
            source.readSerializable() as Date,
            source.readString(),
            source.readString()
        )

        override fun newArray(size: Int) = arrayOfNulls<RemotePaymentInfoResponse?>(size)
    }

    override fun describeContents() = 0

    /**
     * Amount and both dates go through Java serialization; the two nullable strings go last and
     * come back as null when absent.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(amount)
        dest.writeString(message)
        dest.writeString(customerEmail)
        dest.writeString(requestCode)
        dest.writeString(status.name)
        dest.writeSerializable(createdDate)
        dest.writeSerializable(dueDate)
        dest.writeString(requestNumber)
        dest.writeString(link)
    }
}
