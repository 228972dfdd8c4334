/*
 * Builds display text and a color for the UI. Amounts go through the app's currency manager.
 * Weekday names come from DateFormatSymbols, indexed by Calendar day constants. formatLabel and
 * formatPeriod pick a string-resource pattern from a numeric kind, and any unknown kind yields an
 * empty string.
 */
package com.fenladex.money.ui

import android.content.Context
import android.graphics.Color
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.period.PeriodSpec
import java.text.DateFormatSymbols
import java.util.Calendar

object LabelFormatter {

    fun darkenColor(color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // Only brightness is scaled, so a value of 1.0 becomes 0.8 while hue and saturation stay
        // the same. HSVToColor(hsv) returns a fully opaque color, so the input's alpha is not
        // carried over.
        hsv[2] *= 0.8f
        return Color.HSVToColor(hsv)
    }

    fun formatAmount(amount: Double, curCode: String?): String {
        val mgr = MoneyApp.getInstance().currencyManager
        val formatter = mgr.getFormatter()
        // With no currency code, Double.toString is used, so 12.5 becomes "12.5" with no currency
        // formatting.
        return if (curCode != null) formatter.format(amount, curCode) else amount.toString()
    }

    private fun weekdayName(day: Int): String {
        val weekdays = DateFormatSymbols().getWeekdays()
        // getWeekdays has an empty slot at index 0 and names at 1..7 (Calendar.SUNDAY..SATURDAY).
        // An index outside the array falls into the catch and gives "".
        return try { weekdays[day] } catch (e: Exception) { "" }
    }

    fun listWeekdays(): MutableList<NamedChoice> {
        val weekdays = DateFormatSymbols().getWeekdays()
        val list = ArrayList<NamedChoice>()
        val cal = Calendar.getInstance()
        // The walk starts at the locale's first day of the week and steps one day until it wraps
        // back, producing seven entries in locale order. In a Monday-first locale it yields
        // Monday..Sunday, with Monday tagged 2.
        cal.set(Calendar.DAY_OF_WEEK, cal.firstDayOfWeek)
        do {
            val index = cal.get(Calendar.DAY_OF_WEEK)
            list.add(NamedChoice(index, weekdays[index]))
            cal.add(Calendar.DATE, 1)
        } while (cal.get(Calendar.DAY_OF_WEEK) != cal.firstDayOfWeek)
        return list
    }

    fun formatLabel(context: Context, kind: Int, obj: Any?): String {
        // Kinds 0–4 require obj to be the matching dao type, or the cast throws
        // ClassCastException. Kind 5 accepts anything and uses its toString() with the category
        // pattern.
        return when (kind) {
            0 -> context.getString(R.string.category_pattern, (obj as com.fenladex.money.data.dao.Category).name)
            1 -> context.getString(R.string.subcategory_pattern, (obj as com.fenladex.money.data.dao.Subcategory).name)
            2 -> context.getString(R.string.tag_pattern, (obj as com.fenladex.money.data.dao.Tag).name)
            3 -> context.getString(R.string.account_pattern, (obj as com.fenladex.money.data.dao.Account).name)
            4 -> context.getString(R.string.budget_pattern, (obj as com.fenladex.money.data.dao.BudgetPlan).name)
            5 -> context.getString(R.string.category_pattern, obj.toString())
            else -> ""
        }
    }

    fun formatPeriod(period: PeriodSpec, context: Context): String {
        return when (period.kind) {
            // Kind 0 shows value as a number. Kind 1 treats it as a Calendar weekday.
            0 -> context.getString(R.string.period_month_pattern, period.value.toString())
            // The value goes through weekdayName, so a number outside 1..7 puts an empty name into
            // the pattern.
            1 -> context.getString(R.string.period_week_pattern, weekdayName(period.value))
            else -> ""
        }
    }
}
