/*
 * Formats x values, read as epoch milliseconds, as day and month labels such as "05.Mar" in the
 * default locale.
 */
package com.veltanex.profile.view.fragments

import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.SimpleDateFormat
import java.util.Date

class DateAxisFormatter : ValueFormatter() {
    private val dateFormat = SimpleDateFormat("dd.MMM")
    override fun getFormattedValue(value: Float): String {
        return dateFormat.format(Date(value.toLong()))
    }
}
