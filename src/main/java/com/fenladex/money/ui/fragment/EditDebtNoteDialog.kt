/*
 * Lets the user write a new note for a debt or change an existing one, then stores it through the
 * debt repository. A companion factory puts the debt id, an optional note and a callback into
 * plain fields. onViewCreated fills the input and wires the buttons, and OK runs saveNote. On
 * success the callback runs and the dialog closes; on failure the error message is shown and the
 * dialog stays open.
 */
package com.fenladex.money.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.fenladex.money.R
import com.fenladex.money.data.dao.DebtNote

class EditDebtNoteDialog : BaseDialogFragment() {
    private var debtId: Long? = null
    /**
     * A null note means create mode: it picks the new-note title and makes saveNote call addNote
     * rather than saveNote.
     */
    private var note: DebtNote? = null
    private var onSaved: (() -> Unit)? = null
    private var noteInput: EditText? = null

    companion object {

        fun newInstance(debtId: Long, note: DebtNote?, onSaved: (() -> Unit)?): EditDebtNoteDialog {
            val fragment = EditDebtNoteDialog()
            fragment.debtId = debtId
            fragment.note = note
            fragment.onSaved = onSaved
            return fragment
        }

        fun newInstance(debtId: Long, onSaved: (() -> Unit)?): EditDebtNoteDialog {
            return newInstance(debtId, null, onSaved)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_edit_debt_note, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Re-created by the system, the dialog has lost its debt and note, so it closes.
        if (debtId == null) {
            closeRestored()
            return
        }

        dialog.setTitle(if(note==null) R.string.new_note else R.string.edit)

        setViews(view.findViewById(R.id.progress_bar), view.findViewById(R.id.content))

        noteInput = view.findViewById(R.id.note) as EditText
        if (note != null) {
            noteInput!!.setText(note!!.text)
        }

        view.findViewById<View>(R.id.ok_btn).setOnClickListener({ saveNote() })
        view.findViewById<View>(R.id.cancel_btn).setOnClickListener({ dismiss() })
    }

    private fun saveNote() {
        val text = noteInput?.text
        // Empty or whitespace-only text, such as "  ", returns with no message and no request, so
        // the dialog simply stays open.
        if (text.isNullOrBlank()) {
            return
        }

        showProgress()

        val repo = dataManager.debtRepository
        // debtId is non-null here because onViewCreated closes the dialog when it is null; the
        // edit branch also needs the given note to carry an id.
        val o = if(note==null) repo.addNote(debtId!!, text.toString()) else
            repo.saveNote(note!!.id!!, text.toString())
        subscriptions.add(o.subscribe({
            showContent()
            // The callback runs before dismiss, and only after the repository call succeeds.
            onSaved?.invoke()
            this.dismiss()
        }, {
            showContent()
            showMessage(it.message)
        }))
    }
}
