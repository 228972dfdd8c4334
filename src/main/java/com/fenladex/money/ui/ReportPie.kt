package com.fenladex.money.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.data.chart.AbstractPieChart
import com.fenladex.money.data.chart.Slice
import com.fenladex.money.ui.grouping.GroupingBase
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter

/**
 * The pie and rows of the share reports (categories, tags, subcategories) on the views of
 * fragment_report_chart: a pie of the top slices coloured from ChartTheme, the total in its
 * centre, and a row per group with its amount, share and slice colour.
 */
class ReportPie(root: View, private val currencyCode: String) {
    private val context = root.context
    private val chart = root.findViewById(R.id.chart) as PieChart
    private val chartContainer: View = root.findViewById(R.id.chart_container)
    private val emptyView: View = root.findViewById(R.id.no_data)
    private val itemsContainer = root.findViewById(R.id.items_container) as LinearLayout

    init {
        chart.description = null
        chart.setUsePercentValues(true)
        chart.setEntryLabelColor(Color.BLACK)
        chart.setNoDataText(context.getString(R.string.no_data))
        // The rows below name each slice with its colour.
        chart.legend.isEnabled = false
    }

    /**
     * Shows the pie and a row per slice that has a group (a row opens through onClick), or only
     * the empty view when there are no slices; false then.
     */
    fun show(pie: AbstractPieChart<*>, label: String, groupOf: (Slice) -> GroupingBase.ReportGroup?,
             onClick: (GroupingBase.ReportGroup) -> Unit): Boolean {
        itemsContainer.removeAllViews()
        if (pie.slices.isEmpty()) {
            chartContainer.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            return false
        }
        chartContainer.visibility = View.VISIBLE
        emptyView.visibility = View.GONE

        val palette = ChartTheme.DEFAULT.sliceColors()
        val entries = ArrayList<PieEntry>()
        val colors = ArrayList<Int>()
        for (i in pie.topSlices.indices) {
            val slice = pie.topSlices[i]
            val group = groupOf(slice)
            // The merged slice of the small shares has no group.
            val title = if (group != null) group.title else context.getString(R.string.chart_other)
            slice.color = if (group != null) palette[i % palette.size] else context.resources.getColor(R.color.chart_other)
            colors.add(slice.color!!)
            val entry = PieEntry(slice.amount.toFloat(), title)
            entry.data = slice
            entries.add(entry)
        }
        val set = PieDataSet(entries, label)
        set.sliceSpace = 3f
        set.colors = colors
        val data = PieData(set)
        data.setValueFormatter(PercentFormatter())
        data.setValueTextSize(11f)
        data.setValueTextColor(Color.BLACK)
        chart.data = data
        chart.centerText = Html.fromHtml("<strong>" + context.getString(R.string.total) + "</strong><br/>"
                + LabelFormatter.formatAmount(pie.total, currencyCode))

        // The colours are assigned above, so the rows come after the pie's data.
        for (slice in pie.slices) {
            val group = groupOf(slice) ?: continue
            addRow(group, slice.amount, pie.total, slice.color, onClick)
        }
        return true
    }

    /**
     * A row without a pie slice has no colour; its marker keeps its space.
     */
    fun addRow(group: GroupingBase.ReportGroup, amount: Double, total: Double, color: Int?,
               onClick: (GroupingBase.ReportGroup) -> Unit) {
        val itemView = View.inflate(context, R.layout.fragment_report_item, null)
        (itemView.findViewById(R.id.name) as TextView).text = group.title
        (itemView.findViewById(R.id.amount) as TextView).text = LabelFormatter.formatAmount(amount, currencyCode)
        (itemView.findViewById(R.id.percent) as TextView).text =
                if (total > 0) String.format("%.1f %%", amount / total * 100) else ""

        val marker = itemView.findViewById(R.id.type_marker) as ImageView
        if (color == null) {
            marker.visibility = View.INVISIBLE
        } else {
            marker.visibility = View.VISIBLE
            marker.setImageDrawable(ColorDrawable(color))
        }

        itemView.findViewById<View>(R.id.list_item).setOnClickListener { onClick(group) }
        itemsContainer.addView(itemView)
    }
}
