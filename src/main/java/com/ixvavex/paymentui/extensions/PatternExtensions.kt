/*
 * Precompiled regexes for a ten-digit number and for 1 to 100 word, whitespace or listed
 * punctuation characters.
 */
package com.ixvavex.paymentui.extensions

import java.util.regex.Pattern

val phoneNumberPattern: Pattern = Pattern.compile("[0-9]{10}")
val invoiceNumberPattern: Pattern = Pattern.compile("[\\w@#\$&()_\\-.,\\s]{1,100}")
