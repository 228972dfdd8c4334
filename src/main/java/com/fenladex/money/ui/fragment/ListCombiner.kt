/*
 * Packs the three lists delivered by Observable.zip into one list in a fixed order: accounts,
 * expense categories, then income categories; FilterFragment.loadData reads them back by index.
 */
package com.fenladex.money.ui.fragment

import com.fenladex.money.data.dao.Account
import com.fenladex.money.data.dao.Category
import com.fenladex.money.data.dao.ISyncObject
import rx.functions.Func3

internal object ListCombiner : Func3<List<Account>, List<Category>, List<Category>, List<List<ISyncObject>>> {
    override fun call(accounts: List<Account>, expenseCategories: List<Category>, incomeCategories: List<Category>): List<List<ISyncObject>> {
        return listOf(accounts, expenseCategories, incomeCategories)
    }
}
