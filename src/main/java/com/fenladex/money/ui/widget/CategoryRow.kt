package com.fenladex.money.ui.widget

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.data.dao.Category
import com.fenladex.money.data.importer.CategoryRef
import com.fenladex.money.data.importer.NameIdResolver
import com.fenladex.money.data.importer.SingleCategoryStrategy

/**
 * A row of the import mapping: a category named in the file and the category its transactions
 * go to, either one of categories (of the same type) or a new category of that name. It starts on
 * the category the import found for the name, if any.
 */
class CategoryRow(context: Context, private val ref: CategoryRef, private val categories: List<Category>) : LinearLayout(context) {

    private val choiceView: Spinner

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        View.inflate(context, R.layout.view_import_mapping_row, this)
        (findViewById<View>(R.id.name) as TextView).text = ref.name

        // Position 0 is a new category; position i is categories[i - 1].
        val names = listOf(context.getString(R.string.new_category_title)) + categories.map { it.name }
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, names)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        choiceView = findViewById<View>(R.id.choice) as Spinner
        choiceView.adapter = adapter

        // The strategy of a category found by name offers its id as the default.
        val foundId = ref.defaultId
        val index = if (foundId == null) -1 else categories.indexOfFirst { it.id == foundId }
        choiceView.setSelection(index + 1)
    }

    /**
     * Sets the category's strategy anew from the row's choice, so the import reads it: the chosen
     * category, or a new category named as in the file.
     */
    fun reset() {
        val position = choiceView.selectedItemPosition
        ref.strategy = if (position > 0) SingleCategoryStrategy(categories[position - 1]) else NameIdResolver(ref.name)
    }
}
