package com.fenladex.money.data.draft

import android.view.View

/**
 * One line of a group input: a category (with an optional subcategory), the transaction type and
 * the amount. view is the row showing it on screen and is never saved.
 */
class DraftItem(val categoryId: Long, val subcategoryId: Long?, val type: Int, val amount: Double) {
    var view: View? = null
}
