/*
 * Validators that work on null: each returns false for null and otherwise needs the whole string
 * to match its pattern.
 */
package com.ixvavex.paymentui.extensions

import android.util.Patterns

fun String?.isEmail(): Boolean = !this.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()
fun String?.isPhoneNumber(): Boolean = this?.let { phoneNumberPattern.matcher(it).matches() } == true
fun String?.isValidInvoice(): Boolean = this?.let { invoiceNumberPattern.matcher(it).matches() } == true
