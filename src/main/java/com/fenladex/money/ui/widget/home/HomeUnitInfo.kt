package com.fenladex.money.ui.widget.home

/**
 * One row of the home settings list: a unit's key, with the icon and title shown for it and
 * whether the unit is shown on the home screen. BlockOrderer places it by its key.
 */
class HomeUnitInfo(val id: Long, val key: String, val iconResId: Int, val titleText: String, var shown: Boolean) : UnitFilter {

    override val name: String
        get() = key
}
