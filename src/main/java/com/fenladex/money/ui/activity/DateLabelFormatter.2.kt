package com.fenladex.money.ui.activity

import android.support.v4.h.a_2
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.IAxisValueFormatter

class DateLabelFormatter constructor(private val labels: a_2<Float, String>) : IAxisValueFormatter {

    /**
     * The lookup needs an exact float key, so any x without a stored label gets an empty string.
     */
    override fun getFormattedValue(value: Float, axis: AxisBase?): String {
        return if (labels.get(value) != null) labels[value] else ""
    }
}
