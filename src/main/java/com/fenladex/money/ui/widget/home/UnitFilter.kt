package com.fenladex.money.ui.widget.home

/**
 * Something BlockOrderer can place: its name is matched against the comma-separated unit order.
 */
interface UnitFilter {
    val name: String
}
