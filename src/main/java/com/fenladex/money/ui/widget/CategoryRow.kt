package com.fenladex.money.ui.widget

import android.content.Context
import com.fenladex.money.R
import com.fenladex.money.data.dao.Category
import com.fenladex.money.data.importer.CategoryRef
import com.fenladex.money.data.importer.NameIdResolver
import com.fenladex.money.data.importer.SingleCategoryStrategy

/**
 * A row of the import mapping: a category named in the file and the category its transactions
 * go to, either one of categories (of the same type) or a new category of that name. It starts on
 * the category the import found for the name (its strategy offers the id as the default), if any.
 */
class CategoryRow(context: Context, private val ref: CategoryRef, private val categories: List<Category>) : MappingRow(
        context, ref.name, context.getString(R.string.new_category_title), categories.map { it.name },
        ref.defaultId.let { foundId -> if (foundId == null) -1 else categories.indexOfFirst { it.id == foundId } }) {

    /**
     * Sets the category's strategy from the row's choice, so the import reads it: the chosen
     * category, or a new category named as in the file.
     */
    fun applyChoice() {
        val index = chosenIndex
        ref.strategy = if (index >= 0) SingleCategoryStrategy(categories[index]) else NameIdResolver(ref.name)
    }
}
