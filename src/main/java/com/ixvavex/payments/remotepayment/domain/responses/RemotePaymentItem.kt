package com.ixvavex.payments.remotepayment.domain.responses

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.math.BigDecimal
import java.util.Date

/**
 * Remote payment item to be represented on a list.
 *
 * @property requestId represents the remote payment request ID
 * @property requestCode represents the remote payment request code
 * @property amount represents the remote payment request amount
 * @property customerEmail represents the remote payment request customer email
 * @property status represents the remote payment request status
 * @property createdDate represents the remote payment request created date
 * @property dueDate represents the remote payment request due date (expiration date)
 */
data class RemotePaymentItem(
    @SerializedName("payment_request_id")
    val requestId: String,
    @SerializedName("payment_request_code")
    val requestCode: String,
    @SerializedName("amount")
    val amount: BigDecimal,
    @SerializedName("customer_email")
    val customerEmail: String,
    @SerializedName("status")
    val status: RemotePaymentHistoryStatus,
    @SerializedName("created_at")
    val createdDate: Date,
    @SerializedName("expires_at")
    val dueDate: Date
) : Parcelable {
    /**
     * Reads must mirror writeToParcel field for field, since Parcel keeps no field names, only
     * position.
     */
    companion object CREATOR : Parcelable.Creator<RemotePaymentItem> {
        /**
         * The non-null casts throw if the parcel holds null where a required string is expected,
         * for example a truncated parcel.
         */
        override fun createFromParcel(source: Parcel) = RemotePaymentItem(
            source.readString() as String,
            source.readString() as String,
            source.readSerializable() as BigDecimal,
            source.readString() as String,
            RemotePaymentHistoryStatus.valueOf(source.readString() as String),
            source.readSerializable() as Date,
            source.readSerializable() as Date
        )

        override fun newArray(size: Int) = arrayOfNulls<RemotePaymentItem?>(size)
    }

    override fun describeContents() = 0

    /**
     * Order here is requestId, requestCode, amount, email, status name, created, due;
     * createFromParcel relies on it.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(requestId)
        dest.writeString(requestCode)
        dest.writeSerializable(amount)
        dest.writeString(customerEmail)
        dest.writeString(status.name)
        dest.writeSerializable(createdDate)
        dest.writeSerializable(dueDate)
    }
}
