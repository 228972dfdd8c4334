/*
 * Lets the user rename an existing tag through a dialog pre-filled with its current name. An empty
 * entry shows an inline error, an unchanged name just closes the dialog, and any other name is
 * passed to the tag repository's rename. The factory stores the old name and the callback in
 * fields, which onViewCreated and save later read.
 */
package com.fenladex.money.ui.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenladex.money.R

class EditTagDialog : BaseDialogFragment() {

    companion object Factory {

        /**
         * Use this instead of the constructor, because save relies on tagName and onTagEdited
         * being set with the `!!` operator.
         */
        fun newInstance(tagName: String, onTagEdited: (String) -> Unit): EditTagDialog {
            val fragment = EditTagDialog()
            fragment.tagName = tagName
            fragment.onTagEdited = onTagEdited
            return fragment
        }

    }

    private var nameInput: TextView? = null
    private var nameErrorView: TextView? = null

    private var tagName: String? = null
    private var onTagEdited: ((String) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_edit_tag, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog!!.setTitle(R.string.edit)

        setViews(view.findViewById(R.id.progress_bar), view.findViewById(R.id.content))

        nameInput = view.findViewById<View>(R.id.name) as TextView
        nameErrorView = view.findViewById<View>(R.id.name_error) as TextView

        view.findViewById<View>(R.id.ok_btn).setOnClickListener { save() }
        view.findViewById<View>(R.id.cancel_btn).setOnClickListener { dismiss() }

        nameInput!!.text = tagName
    }

    private fun save() {
        hideError()

        val newTag = nameInput!!.text

        if (TextUtils.isEmpty(newTag)) {
            nameErrorView!!.setText(R.string.name_must_not_be_empty)
            nameErrorView!!.visibility = View.VISIBLE
        } else if (TextUtils.equals(newTag, tagName)) {
            dismiss()
        } else {
            showProgress()

            val newName = newTag.toString()
            // Emitted items are ignored. On error the content view comes back with the message and
            // the dialog stays open. On completion the caller receives newName before the dialog
            // is dismissed.
            val subscription = dataManager.tagRepository
                    .rename(tagName!!, newName)
                    .subscribe({ },
                            { showContent(); showMessage(it.message) },
                            { showContent(); onTagEdited!!.invoke(newName); dismiss() })

            subscriptions.add(subscription)
        }
    }

    private fun hideError() {
        nameErrorView!!.visibility = View.GONE
    }

}
