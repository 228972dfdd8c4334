/*
 * Screen where the user changes three display preferences: the balance type, the transaction date
 * format and the open-amount switch. onCreate fetches the shared MoneyAppPreferences once, sets
 * each control from it, and then hands it to small listener classes. Those listeners write the new
 * selected position or checked state back straight away, so there is no separate save step. A
 * further button opens HomeSettingsActivity.
 */
package com.fenladex.money.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.Switch
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.MoneyAppPreferences

class InterfaceSettingsActivity : BaseActivity("InterfaceSettingsActivity") {
    /**
     * Stores the raw spinner position as balanceType, so the adapter's entry order is the stored
     * value: 0 is current period, 1 current month and 2 last 30 days. Reordering that array
     * changes what already-saved values mean.
     */
    private class BalanceTypeListener(private val settings: MoneyAppPreferences) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapter: AdapterView<*>?, view: View?, position: Int, id: Long) {
            settings.balanceType = position
        }

        /**
         * Leaves the stored preference as it was.
         */
        override fun onNothingSelected(adapter: AdapterView<*>) {

        }
    }

    /**
     * Stores the position as dateStyleId, so relative, exact, detailed, exact2 and detailed2 map
     * to 0 through 4 in that order.
     */
    private class TransactionFormatListener(private val settings: MoneyAppPreferences) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapter: AdapterView<*>?, view: View?, position: Int, id: Long) {
            settings.dateStyleId = position
        }

        override fun onNothingSelected(adapter: AdapterView<*>) {

        }
    }

    /**
     * Writes on every toggle, including toggles made from code once the listener is attached.
     */
    private class OpenAmountListener(private val settings: MoneyAppPreferences) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            settings.isOpenAmount = isChecked
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_interface_settings)
        setupToolbar()
        val settings = MoneyApp.getInstance().appPreferences


        val balanceTypesSpinner = findViewById<View>(R.id.balance_types) as Spinner
        val arrayAdapter = ArrayAdapter(
                this,
                R.layout.activity_interface_settings_balance_type,
                android.R.id.text1,
                arrayOf(getString(R.string.current_period_balance),
                        getString(R.string.current_month_balance),
                        getString(R.string.last_30_days_balance))
        )
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        balanceTypesSpinner.adapter = arrayAdapter
        balanceTypesSpinner.setOnItemSelectedListener(BalanceTypeListener(settings))
        // The listener is already attached here, so the selection that follows may call it with
        // the stored position, which rewrites the same value.
        balanceTypesSpinner.setSelection(settings.balanceType)

        val transactionFormatModes = findViewById<View>(R.id.transactions_date_format_mode) as Spinner
        val arrayAdapter2 = ArrayAdapter(
                this,
                R.layout.activity_interface_settings_transaction_format,
                android.R.id.text1,
                arrayOf(getString(R.string.relative_format),
                        getString(R.string.exact_format),
                        getString(R.string.detailed_format),
                        getString(R.string.exact2_format),
                        getString(R.string.detailed2_format))
        )

        arrayAdapter2.setDropDownViewResource(android.R.layout.simple_list_item_1)
        transactionFormatModes.adapter = arrayAdapter2
        transactionFormatModes.setSelection(settings.dateStyleId)
        transactionFormatModes.setOnItemSelectedListener(TransactionFormatListener(settings))

        val openAmountBtn = findViewById<View>(R.id.open_amount_transaction) as Switch
        // The checked state is set before the listener is attached, so this start-up value is not
        // written back.
        openAmountBtn.setChecked(settings.isOpenAmount)
        openAmountBtn.setOnCheckedChangeListener(OpenAmountListener(settings))

        findViewById<View>(R.id.units_settings_btn).setOnClickListener({v -> openHomeSettings() })
    }

    private fun openHomeSettings() {
        HomeSettingsActivity.start(this)
    }

    companion object {

        /**
         * No extras are passed, because onCreate reads all of its state from the preferences.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, InterfaceSettingsActivity::class.java))
        }
    }
}
