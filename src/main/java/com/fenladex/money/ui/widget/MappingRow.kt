package com.fenladex.money.ui.widget

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.fenladex.money.R

/**
 * A row of the import mapping: a name from the file and a choice of what it maps to, a new item
 * (newTitle, position 0) or one of the names given. It starts on the item at index, a new item
 * when index is -1.
 */
abstract class MappingRow(context: Context, name: String, newTitle: String, names: List<String>, index: Int) : LinearLayout(context) {

    private val choiceView: Spinner

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        View.inflate(context, R.layout.view_import_mapping_row, this)
        (findViewById<View>(R.id.name) as TextView).text = name

        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, listOf(newTitle) + names)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        choiceView = findViewById<View>(R.id.choice) as Spinner
        choiceView.adapter = adapter
        choiceView.setSelection(index + 1)
    }

    /** The index of the chosen item in the names given, or -1 for a new item. */
    protected val chosenIndex: Int
        get() = choiceView.selectedItemPosition - 1
}
