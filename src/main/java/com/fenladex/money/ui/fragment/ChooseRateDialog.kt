/*
 * Shows a dialog that displays a source and a destination currency with an exchange rate between
 * them, and lets the user edit the rate, swap the pair, and confirm. newInstance stores the two
 * codes and the rate in fields. onViewCreated then looks up the currency names and binds the three
 * text views. The view fields stay null until onViewCreated runs, so updateViews and readRateInput
 * can only work after it. Confirming reads the rate field, hands the codes and rate to the
 * listener, and dismisses the dialog.
 */
package com.fenladex.money.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.DataUtils
import com.fenladex.money.data.currency.CurrencyRepository

class ChooseRateDialog : BaseDialogFragment() {

    /**
     * The codes must be non-null before the view is created, because they are looked up there and
     * force-unwrapped again in confirm.
     */
    private var sourceCode: String? = null
    private var destCode: String? = null
    private var sourceName: String? = null
    private var destName: String? = null
    /**
     * Holds the last parsed or computed rate, while the text field holds the user's editable copy
     * of it.
     */
    private var rate: Double = 0.0
    private var sourceCurrencyView: TextView?=null
    private var destCurrencyView: TextView?=null
    private var rateView: TextView?=null
    /**
     * Optional callback that receives the source code, the destination code and the final rate, in
     * that order.
     */
    private var onConfirmListener: ((String, String, Double) -> Unit)?=null

    companion object Factory{
        fun newInstance(sourceCode:String, destCode: String, rate: Double): ChooseRateDialog{
            val dialog: ChooseRateDialog = ChooseRateDialog()
            dialog.sourceCode = sourceCode
            dialog.destCode = destCode
            dialog.rate = rate
            return dialog
        }
    }

    fun setOnConfirmListener(listener: ((String, String, Double) -> Unit)?){
        onConfirmListener = listener
    }

    /**
     * Shows currency names, not codes, and the rate as Double.toString, so 0.25 displays as
     * "0.25".
     */
    private fun updateViews(){
        sourceCurrencyView!!.setText(sourceName)
        destCurrencyView!!.setText(destName)
        rateView!!.setText(rate.toString())
    }

    private fun swapCurrencies(){
        var code: String? = sourceCode
        sourceCode = destCode
        destCode = code
        var name: String? = sourceName
        sourceName = destName
        destName = name
        // Reads the field first so that a rate the user has typed is the one that gets inverted,
        // not the stale field value.
        readRateInput()
        // Inverts the rate to match the swapped direction. For example, 4.0 becomes 1/4 = 0.25,
        // which is then passed with a scale of 2 to DataUtils.round.
        rate = DataUtils.INSTANCE.round(1/rate, 2)
        updateViews()
    }

    /**
     * If the text cannot be parsed, the exception is swallowed and rate keeps its last value.
     */
    private fun readRateInput(){
        try{
            rate = java.lang.Double.parseDouble(rateView!!.getText().toString())
        } catch(e: Exception){
            // an unparsable input keeps the previous rate
        }
    }

    private fun confirm(){
        // Picks up any edit made since the last swap before the values are reported.
        readRateInput()
        if (onConfirmListener != null) {
            onConfirmListener!!.invoke(sourceCode!!, destCode!!, rate)
        }
        dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_choose_rate, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getDialog().setTitle(R.string.rate_label)
        val repository: CurrencyRepository = MoneyApp.getInstance().currencyManager
        // Names are resolved once here; swapCurrencies only exchanges them and never looks them up
        // again.
        sourceName = repository.findCurrency(sourceCode).name
        destName = repository.findCurrency(destCode).name

        sourceCurrencyView = view.findViewById(R.id.source_currency) as TextView
        destCurrencyView = view.findViewById(R.id.dest_currency) as TextView
        rateView = view.findViewById(R.id.rate) as TextView

        view.findViewById<View>(R.id.ok_btn).setOnClickListener { confirm() }
        view.findViewById<View>(R.id.cancel_btn).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.swap_btn).setOnClickListener { swapCurrencies() }

        updateViews()

    }
}
