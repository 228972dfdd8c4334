/*
 * Supplies ten fixed report periods to an adapter view that has a drop-down, such as a spinner.
 * The collapsed row shows the period's title and its formatted date range. Drop-down rows use the
 * platform's one-line list layout and show the title only. itemAt, getItem and getItemId all read
 * the same index, so a position means the same period in every call.
 */
package com.fenladex.money.ui.widget.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.fenladex.money.R

class ReportPeriodTypeAdapter(private val context: Context) : BaseAdapter() {

    /**
     * The order here is the display order, so any code that maps a position to a period depends on
     * it.
     */
    private val items: List<Period>

    init {
        items = listOf(ThisPeriod(context), TodayPeriod(context), ThisWeekPeriod(context), ThisMonthPeriod(context),
                LastPeriod(context), LastWeekPeriod(context), LastMonthPeriod(context), Last30DaysPeriod(context),
                ThisYearPeriod(context), CustomPeriod(context))
    }

    /**
     * Throws IndexOutOfBoundsException for any position outside 0..9.
     */
    fun itemAt(position: Int): Period {
        return items[position]
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = View.inflate(context, android.R.layout.simple_list_item_1, null)
        }

        val item: Period = itemAt(position)

        (convertView!!.findViewById(android.R.id.text1) as TextView).text = item.getTitle()

        return convertView
    }

    override fun getItem(position: Int): Any {
        return itemAt(position)
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, which stays stable because the list never changes after
        // init.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.view_report_period_type, null)
        }

        val item: Period = itemAt(position)

        (convertView!!.findViewById(R.id.title) as TextView).text = item.getTitle()

        val periodView = convertView.findViewById(R.id.description) as TextView
        // Visibility is set in both branches because a recycled view may still be hidden from
        // showing a custom period earlier.
        if (item.isCustom) {
            periodView.visibility = View.GONE
        } else {
            periodView.visibility = View.VISIBLE
            periodView.text = item.formatRange()
        }
        return convertView
    }
}
