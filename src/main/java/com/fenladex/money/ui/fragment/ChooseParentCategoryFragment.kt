/*
 * Shows a list of category names and reports the tapped category to a callback before closing.
 * create stores the category list and the callback on the instance. onViewCreated builds an
 * adapter of names in the same order, so a list position indexes straight back into categories.
 */
package com.fenladex.money.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.fenladex.money.R
import com.fenladex.money.data.dao.Category

/**
 * Title: ChooseParentCategoryFragment<br/>
 */
class ChooseParentCategoryFragment : BaseDialogFragment() {

    companion object Factory {
        /**
         * Both values are dereferenced with !! when the view is built and when an item is tapped,
         * so the list must be non-null by then and the callback non-null before a tap.
         */
        fun create(categories: List<Category>, onCategoryChosen: ((Category) -> Unit)?): ChooseParentCategoryFragment {
            val inst = ChooseParentCategoryFragment()
            with (inst) {
                this.categories = categories
                this.onCategoryChosen = onCategoryChosen
            }
            return inst
        }
    }

    private var categories: List<Category>? = null
    private var onCategoryChosen: ((category: Category) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_choose_new_parent_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog.setTitle(R.string.choose_parent_category)

        val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1)
        for (cat in categories!!) {
            adapter.add(cat.name)
        }

        val list = view.findViewById(R.id.list) as ListView
        with(list) {
            this.adapter = adapter
            onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                onCategoryChosen!!(categories!![position])
                dismiss()
            }
        }
    }

}
