/*
 * Runs a first-start settings step in which the user picks a main currency and a period, saves
 * them, and then moves on to the main screen. onViewCreated seeds both choices and shows them in
 * their text views: the currency comes from the stored main currency code, and the period is a
 * day-of-month spec with value 1. Tapping either container opens a chooser dialog whose callback
 * replaces the field and rewrites its text. The next button sends both current values to the
 * settings service; the progress dialog is hidden on error or on completion, and the main activity
 * opens only on completion.
 */
package com.fenladex.money.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.currency.CurrencyInfo
import com.fenladex.money.data.period.PeriodSpec
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.activity.FirstStartActivity
import rx.functions.Action0
import rx.functions.Action1

class FirstStepFragment : BaseFragment() {

    private var currencyView: TextView? = null
    private var mainCurrency: CurrencyInfo? = null

    private var periodView: TextView? = null
    private var period: PeriodSpec? = null

    private fun saveSettings() {
        baseActivity.showProgressDialog(getString(R.string.waiting))
        // The three-handler subscribe ignores emitted values. On error it hides progress and shows
        // the message, leaving the user on this step; on completion it hides progress and leaves.
        // Both !! hold because onViewCreated sets both fields before the next button gets its
        // listener.
        subscriptions.add(dataManager.settingsService.saveSettings(period!!, mainCurrency!!.code).subscribe(Action1<Unit> { }, Action1<Throwable> { e ->
            baseActivity.hideProgress()
            showMessage(e.message)
        }, Action0 {
            baseActivity.hideProgress()
            (activity as FirstStartActivity).openMain()
        }))
    }

    private fun showPeriodDialog() {
        val dialog = ChooseModelPeriodFragment.create(getString(R.string.period), period)
        dialog.setOnPeriodSelected {
            // Inside this callback the selected PeriodSpec is the receiver, so this is the new
            // period, not the fragment.
            period = this
            updatePeriodText()
        }
        dialog.show(fragmentManager, "dialog")
    }

    private fun updatePeriodText() {
        val text = LabelFormatter.formatPeriod(period!!, activity)
        periodView!!.text = text
    }

    private fun updateMainCurrencyText() {
        currencyView!!.text = mainCurrency!!.format()
    }

    private fun showCurrencyDialog() {
        val dialog = ChooseCurrencyFragment.newInstance(getString(R.string.main_currency))
        dialog.setOnCurrencySelected { currency ->
            mainCurrency = currency
            updateMainCurrencyText()
        }
        dialog.show(fragmentManager, "dialog")
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        activity.setTitle(R.string.tracker_options_title)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_first_step, container, false)
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.main_currency_container).setOnClickListener {
            showCurrencyDialog()
        }

        currencyView = view.findViewById(R.id.main_currency) as TextView
        // Must run before updateMainCurrencyText, which reads mainCurrency with !!.
        mainCurrency = MoneyApp.getInstance().currencyManager.findCurrency(MoneyApp.getInstance().appPreferences.mainCurrencyCode)
        updateMainCurrencyText()

        view.findViewById<View>(R.id.period_container).setOnClickListener {
            showPeriodDialog()
        }
        periodView = view.findViewById(R.id.period) as TextView
        period = PeriodSpec(PeriodSpec.KIND_DAY_OF_MONTH, 1)
        updatePeriodText()

        view.findViewById<View>(R.id.next_btn).setOnClickListener {
            saveSettings()
        }
    }

    companion object Factory {
        fun create(): FirstStepFragment {
            return FirstStepFragment()
        }
    }
}
