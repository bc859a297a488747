package com.ixvavex.common.extensions

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The date and time as the server reads them, e.g. "2024-03-05T14:30:00".
 */
fun Calendar.getServerTimeFormat(): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = this@getServerTimeFormat.timeZone }.format(time)

/**
 * e.g. "03/05/2024 14:30".
 */
fun Date.monthDayYearTimeFormat(): String = SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault()).format(this)
