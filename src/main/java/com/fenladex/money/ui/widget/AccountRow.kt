package com.fenladex.money.ui.widget

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.data.dao.Account
import com.fenladex.money.data.importer.AccountRef
import com.fenladex.money.data.importer.NewAccountProvider
import com.fenladex.money.data.importer.SingleAccountStrategy

/**
 * A row of the import mapping: an account named in the file and the account its transactions go
 * to, either one of accounts or a new account of that name. It starts on the account the import
 * found for the name, if any.
 */
class AccountRow(context: Context, private val ref: AccountRef, private val accounts: List<Account>) : LinearLayout(context) {

    private val choiceView: Spinner

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        View.inflate(context, R.layout.view_import_mapping_row, this)
        (findViewById<View>(R.id.name) as TextView).text = ref.displayName

        // Position 0 is a new account; position i is accounts[i - 1].
        val names = listOf(context.getString(R.string.new_account_title)) + accounts.map { it.name }
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, names)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        choiceView = findViewById<View>(R.id.choice) as Spinner
        choiceView.adapter = adapter

        val found = (ref.strategy as? SingleAccountStrategy)?.account
        val index = if (found == null) -1 else accounts.indexOfFirst { it.id == found.id }
        choiceView.setSelection(index + 1)
    }

    /**
     * Sets the account's strategy anew from the row's choice, so the import reads it: the chosen
     * account, or a new account named as in the file.
     */
    fun reset() {
        val position = choiceView.selectedItemPosition
        ref.strategy = if (position > 0) SingleAccountStrategy(accounts[position - 1]) else NewAccountProvider(ref.name)
    }
}
