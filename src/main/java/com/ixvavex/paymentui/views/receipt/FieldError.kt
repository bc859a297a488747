/*
 * Serializable validation outcome for one receipt field: none, invalid or blank.
 */
package com.ixvavex.paymentui.views.receipt

import java.io.Serializable

sealed class FieldError: Serializable {
    object NoError: FieldError()
    object Invalid: FieldError()
    object Blank: FieldError()
}
