package com.ixvavex.payments.remotepayment.domain.responses

import com.google.gson.annotations.SerializedName

/**
 * Remote payment pagination params.
 *
 * @property totalItems represents the total of items [RemotePaymentItem] of the list
 * @property page represents the remote payment list page
 * @property itemsPerPage represents the remote payment list items per page
 */
data class RemotePaymentPagination(
    @SerializedName("total_items")
    val totalItems: Int = 0,
    @SerializedName("page_number")
    var page: Int = 1,
    @SerializedName("page_size")
    val itemsPerPage: Int = 25
)
