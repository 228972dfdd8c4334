package com.fenladex.money.ui.widget.home

import android.view.View
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.ui.fragment.HomeFragment

/**
 * One block of the home screen. load() inflates the unit's layout and binds its views; refresh()
 * (re)loads its data.
 */
abstract class HomeUnit(protected val homeFragment: HomeFragment) : UnitFilter {

    /** The unit's key (RequestCodes' xxxUnitKey()); the enabled flags and the saved order use it. */
    abstract val key: String

    abstract val layoutResId: Int

    /** The unit's view, set by load(). */
    var view: View? = null
        private set

    override val name: String
        get() = key

    /** The currency the unit's totals are shown in. */
    protected val mainCurrencyCode: String
        get() = MoneyApp.getInstance().appPreferences.mainCurrencyCode

    fun load() {
        view = View.inflate(homeFragment.activity, layoutResId, null)
        bindViews()
    }

    protected abstract fun bindViews()

    abstract fun refresh()
}
