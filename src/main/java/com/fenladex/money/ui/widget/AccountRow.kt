package com.fenladex.money.ui.widget

import android.content.Context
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
class AccountRow(context: Context, private val ref: AccountRef, private val accounts: List<Account>) : MappingRow(
        context, ref.displayName, context.getString(R.string.new_account_title), accounts.map { it.name },
        (ref.strategy as? SingleAccountStrategy)?.account.let { found -> if (found == null) -1 else accounts.indexOfFirst { it.id == found.id } }) {

    /**
     * Sets the account's strategy from the row's choice, so the import reads it: the chosen
     * account, or a new account named as in the file.
     */
    fun applyChoice() {
        val index = chosenIndex
        ref.strategy = if (index >= 0) SingleAccountStrategy(accounts[index]) else NewAccountProvider(ref.name)
    }
}
