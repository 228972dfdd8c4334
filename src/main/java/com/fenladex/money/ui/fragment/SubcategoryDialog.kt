/*
 * Shows a dialog that cannot be cancelled and that either creates a subcategory under a category
 * or renames an existing one. The two ids encode the mode: the edit factory sets subcategoryId,
 * the create factory sets categoryId, and the other id stays at -1. onViewCreated picks the title
 * and pre-fills the name from that choice. onOkClick checks the name, calls the category
 * repository and, on success, passes the saved name to onSaved before dismissing.
 */
package com.fenladex.money.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenladex.money.R

class SubcategoryDialog : BaseDialogFragment() {
    private var initialName: String? = null
    private var nameView: TextView? = null
    private var nameErrorView: TextView? = null
    private var categoryId: Long = -1
    /**
     * A value of zero or more means edit mode. For example, newInstance(7, "Food") sets 7, so the
     * title is edit and onOkClick calls updateSubcategory. newInstance(categoryId) leaves -1,
     * which leads to createSubcategory.
     */
    private var subcategoryId: Long = -1
    /**
     * Set by the caller after construction; it receives the name exactly as typed, untrimmed.
     */
    var onSaved: ((name: String)->Unit)? = null

    companion object {
        fun newInstance(subcategoryId: Long, initialName: String?): SubcategoryDialog {
            return SubcategoryDialog().apply {
                this.subcategoryId = subcategoryId
                this.initialName = initialName
                // With isCancelable false, back presses and outside touches do not close the
                // dialog; only Cancel or a successful save does.
                isCancelable = false
            }
        }

        fun newInstance(categoryId: Long): SubcategoryDialog {
            return SubcategoryDialog().apply {
                this.categoryId = categoryId
                isCancelable = false
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_new_subcategory, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog.setTitle(if (subcategoryId >= 0) R.string.edit else R.string.create_subcategory)

        setViews(view.findViewById(R.id.progress_bar), view.findViewById(R.id.content))

        nameView = view.findViewById(R.id.name) as TextView
        nameErrorView = view.findViewById(R.id.name_error) as TextView

        view.findViewById<View>(R.id.ok_btn).setOnClickListener({ onOkClick() })
        view.findViewById<View>(R.id.cancel_btn).setOnClickListener({ dismiss() })

        if (subcategoryId >= 0) {
            nameView!!.setText(initialName)
        }
    }

    private fun onOkClick() {
        // Clears any earlier error first, so a valid retry does not keep showing the old message.
        hideNameError()

        val name = nameView!!.text
        // A blank name shows the inline error and sends no request.
        if (name.isNullOrBlank()) {
            nameErrorView!!.setText(R.string.subcategory_name_is_required)
            nameErrorView!!.visibility = View.VISIBLE
        } else {
            showProgress()

            // Converted once, so the same string goes to the repository and to onSaved.
            val nameText = name.toString()
            subscriptions.add((if (subcategoryId < 0) dataManager.categoryRepository.createSubcategory(categoryId,
                    nameText)
            else dataManager.categoryRepository.updateSubcategory(subcategoryId, nameText))
                    .subscribe({
                        showContent()
                        onSaved?.invoke(nameText)
                        this.dismiss()
                    }, {
                        // On error the dialog stays open with the typed name kept, so the user can
                        // retry.
                        showContent()
                        showMessage(it.message)
                    }))
        }
    }

    private fun hideNameError() {
        // GONE rather than INVISIBLE, so the hidden error takes no layout space.
        nameErrorView!!.visibility = View.GONE
    }
}
