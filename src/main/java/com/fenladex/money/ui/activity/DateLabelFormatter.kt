/*
 * Turns chart x values into the date labels from BalanceReportActivity; any value without an exact
 * key gets an empty label.
 */
package com.fenladex.money.ui.activity

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.IAxisValueFormatter

internal class DateLabelFormatter(private val labels: Map<Float, String>) : IAxisValueFormatter {
    override fun getFormattedValue(value: Float, axis: AxisBase?): String {
        return labels[value] ?: ""
    }
}
