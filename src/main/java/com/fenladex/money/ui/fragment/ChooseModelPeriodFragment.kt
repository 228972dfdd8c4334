/*
 * Shows a dialog where the user picks either a day of the month (1 to 28) or a weekday, and
 * returns the choice as a PeriodSpec. A caller builds it with create, which stores the title and
 * the current period, and registers a receiver with setOnPeriodSelected. onViewCreated fills three
 * spinners and pre-selects them from the stored period. The type spinner's listener then shows
 * only the day spinner for the chosen type. OK reads the spinners in confirmSelection, passes the
 * new PeriodSpec to the receiver and dismisses; Cancel only dismisses.
 */
package com.fenladex.money.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.fenladex.money.R
import com.fenladex.money.data.period.PeriodSpec
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.NamedChoice

/**
 * Title: ChooseModelPeriodFragment<br/>
 * Description: choosing period specification.
 */
class ChooseModelPeriodFragment : BaseDialogFragment() {

    companion object Factory {
        /**
         * The title and period are set directly on the new instance, so they live only as long as
         * that object; a null period makes the dialog close as soon as its view is built.
         */
        fun create(title:CharSequence, period: PeriodSpec?): ChooseModelPeriodFragment {
            val instance = ChooseModelPeriodFragment()
            with (instance) {
                this.title = title
                this.period = period
            }
            return instance
        }
    }

    /**
     * The receiver of the confirmed period is called with the PeriodSpec as its receiver object;
     * confirmSelection dereferences it with !!, so it must be set before OK is pressed.
     */
    private var onPeriodSelected: (PeriodSpec.() -> Unit)? = null

    fun setOnPeriodSelected(block: PeriodSpec.() -> Unit) {
        this.onPeriodSelected = block
    }

    private var title:CharSequence? = null
    private var period: PeriodSpec? = null
    private lateinit var periodTypeSpinner: Spinner
    private lateinit var dayOfMonthSpinner: Spinner
    private lateinit var dayOfWeekSpinner: Spinner

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_choose_model_period, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A non-null period must be set through create before the view is built, because the code
        // below dereferences it with !!. Re-created by the system, the dialog has neither that
        // period nor its caller's callback, so it closes.
        if (period == null) {
            closeRestored()
            return
        }
        dialog.setTitle(title)

        // Position 0 is the month label and position 1 the week label; updateSpinners and
        // confirmSelection both depend on this order.
        val periodTypes = ArrayAdapter(activity, R.layout.fragment_choose_model_period_type_label,
                android.R.id.text1, arrayOf(getString(R.string.period_month_label), getString(R.string.period_week_label)))
        periodTypes.setDropDownViewResource(android.R.layout.simple_list_item_1)
        periodTypeSpinner = view.findViewById(R.id.period_type) as Spinner
        periodTypeSpinner.adapter = periodTypes
        periodTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateSpinners(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        // The list holds the strings "1" to "28", so list position p stands for day p + 1, the
        // mapping used both when pre-selecting and when confirming.
        val daysList = ArrayList<String>()
        var day = 1
        while (day <= 28) {
            daysList.add(day.toString())
            day++
        }
        val daysAdapter = ArrayAdapter(activity, R.layout.fragment_choose_model_period_start_day,
                android.R.id.text1, daysList)
        daysAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        dayOfMonthSpinner = view.findViewById(R.id.day_of_month) as Spinner
        dayOfMonthSpinner.adapter = daysAdapter

        // The items are NamedChoice values, and a week PeriodSpec stores an item's code, not its
        // list position.
        val weekDaysList = LabelFormatter.listWeekdays()
        val weekDaysAdapter = ArrayAdapter(activity, R.layout.fragment_choose_model_period_start_day,
                android.R.id.text1, weekDaysList)
        weekDaysAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        dayOfWeekSpinner = view.findViewById(R.id.day_of_week) as Spinner
        dayOfWeekSpinner.adapter = weekDaysAdapter

        view.findViewById<View>(R.id.ok_btn).setOnClickListener { _ ->
            confirmSelection()
        }
        view.findViewById<View>(R.id.cancel_btn).setOnClickListener { _ ->
            dismiss()
        }

        // A month kind's value is a day of 1 to 28, so value 5 selects position 4. A week kind
        // selects the weekday whose code equals the value. If no code matches, the first weekday
        // stays selected. Any other kind leaves all defaults.
        if (period!!.kind == PeriodSpec.KIND_DAY_OF_MONTH) {
            periodTypeSpinner.setSelection(0)
            dayOfMonthSpinner.setSelection(period!!.value - 1)
        } else if (period!!.kind == PeriodSpec.KIND_DAY_OF_WEEK) {
            periodTypeSpinner.setSelection(1)
            for (i in 0..weekDaysList.size - 1) {
                val weekDay = weekDaysList[i]
                if (weekDay.code == period!!.value) {
                    dayOfWeekSpinner.setSelection(i)
                    break
                }
            }
        }
    }

    /**
     * Shows the day spinner that matches the selected type and hides the other with GONE, so the
     * hidden one takes no space in the layout.
     */
    private fun updateSpinners(position: Int) {
        when (position) {
            0 -> {
                dayOfMonthSpinner.visibility = View.VISIBLE
                dayOfWeekSpinner.visibility = View.GONE
            }
            1 -> {
                dayOfMonthSpinner.visibility = View.GONE
                dayOfWeekSpinner.visibility = View.VISIBLE
            }
            2 -> {
                dayOfMonthSpinner.visibility = View.GONE
                dayOfWeekSpinner.visibility = View.VISIBLE
            }
        }
    }

    private fun confirmSelection() {
        // Any type position other than 1 is read as a month; for example, the tenth day entry is
        // position 9 and yields a day-of-month spec with value 10, while a week spec takes the
        // selected weekday's code.
        val periodSpec = if (periodTypeSpinner.selectedItemPosition == 1) {
            val weekDay = dayOfWeekSpinner.selectedItem as NamedChoice
            PeriodSpec(PeriodSpec.KIND_DAY_OF_WEEK, weekDay.code)
        } else {
            PeriodSpec(PeriodSpec.KIND_DAY_OF_MONTH, dayOfMonthSpinner.selectedItemPosition + 1)
        }
        onPeriodSelected!!(periodSpec)
        // Dismiss runs only after the callback returns, so an exception thrown by the callback
        // leaves the dialog open.
        dismiss()
    }
}
