/*
 * Callback through which a tapped card application row reports its position in the list.
 */
package com.ixvavex.paymentui.views.payment.components

interface ClipSDKCardApplicationItemClickListener {
    fun itemClicked(index: Int)
}
