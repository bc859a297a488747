/*
 * Carries the detail of one remote payment request. Gson reads it from JSON using the serialized
 * key names, and it is passed between Android components as a Parcelable. A Parcel holds values by
 * position, not by key, so writeToParcel and createFromParcel must list fields in the same order,
 * and any new field goes at the same place in both.
 */
package com.ixvavex.payments.remotepayment.domain.responses

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.math.BigDecimal
import java.util.Date

/**
 * Only the first seven fields are required by the Kotlin constructor; the rest default to null.
 */
data class RemotePaymentDetailResponse(
    @SerializedName("payment_request_id")
    val requestId: String,
    @SerializedName("payment_request_code")
    val requestCode: String,
    @SerializedName("amount")
    val amount: BigDecimal,
    @SerializedName("customer_email")
    val customerEmail: String?,
    @SerializedName("status")
    val status: RemotePaymentHistoryStatus,
    @SerializedName("created_at")
    val createdDate: Date,
    @SerializedName("expires_at")
    val dueDate: Date,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("closed_at")
    val closedDate: Date? = null,
    @SerializedName("payment_link")
    val link: String? = null,
    @SerializedName("request_number")
    val requestNumber: String? = null,
    @SerializedName("receipt_number")
    val receiptNumber: String? = null,
    @SerializedName("card_last_4")
    val cardLast4: String? = null
) : Parcelable {
    /**
     * Named CREATOR so that it becomes the static CREATOR field Android uses to rebuild the object
     * from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<RemotePaymentDetailResponse> {
        /**
         * Reads values back in writeToParcel's order; valueOf turns the status string back into
         * the enum and throws if no constant has that name.
         */
        override fun createFromParcel(parcel: Parcel) =
            RemotePaymentDetailResponse(
                requestId = parcel.readString(),
                requestCode = parcel.readString(),
                amount = parcel.readSerializable() as BigDecimal,
                customerEmail = parcel.readString(),
                status = RemotePaymentHistoryStatus.valueOf(parcel.readString()),
                createdDate = parcel.readSerializable() as Date,
                dueDate = parcel.readSerializable() as Date,
                message = parcel.readString(),
                closedDate = parcel.readSerializable() as Date?,
                link = parcel.readString(),
                requestNumber = parcel.readString(),
                receiptNumber = parcel.readString(),
                cardLast4 = parcel.readString()
            )

        override fun newArray(size: Int): Array<RemotePaymentDetailResponse?> {
            return arrayOfNulls(size)
        }
    }
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(requestId)
        parcel.writeString(requestCode)
        parcel.writeSerializable(amount)
        parcel.writeString(customerEmail)
        // Status is written as its constant name, e.g. PAID as "PAID", not as the "1" code used in
        // JSON.
        parcel.writeString(status.name)
        parcel.writeSerializable(createdDate)
        parcel.writeSerializable(dueDate)
        parcel.writeString(message)
        // closedDate may be null; a written null comes back as null, which the Date? cast accepts.
        parcel.writeSerializable(closedDate)
        parcel.writeString(link)
        parcel.writeString(requestNumber)
        parcel.writeString(receiptNumber)
        parcel.writeString(cardLast4)
    }

    /**
     * None of the written values is a file descriptor, so no content flags are set.
     */
    override fun describeContents(): Int {
        return 0
    }
}
