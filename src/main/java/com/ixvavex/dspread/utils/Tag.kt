/*
 * Holds one decoded TLV item's raw data and decoded text, both nullable.
 */
package com.ixvavex.dspread.utils

data class Tag(val tag_meaning: String?, val value: String?) {
}
