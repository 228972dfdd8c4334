/*
 * Lists notes as rows on a home screen: each row shows the note's description, opens the screen
 * its link points to on tap, and deletes the note from its clear button. `bindViews` must run
 * before `refresh`, because loading and row building force-unwrap the container it looks up.
 * `refresh` shows the progress view, empties the container and subscribes to `getNotes`, adding
 * one row per note with dividers between rows. Deleting shows progress again. When deletion
 * completes, the whole list is reloaded; if it fails, the old rows come back with an error
 * message.
 */
package com.fenladex.money.ui.widget.home

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.data.dao.Note
import com.fenladex.money.ui.NavigationSection
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.activity.BudgetPlanActivity
import com.fenladex.money.ui.activity.DebtActivity
import com.fenladex.money.ui.activity.EditTransactionActivity
import com.fenladex.money.ui.activity.MainActivity
import com.fenladex.money.ui.fragment.HomeFragment

class HomeNotesUnit(homeFragment: HomeFragment) : HomeUnit(homeFragment) {

    /**
     * Null until `bindViews`; `addNote` and `loadNotes` use `!!` on it, so they throw if called
     * earlier.
     */
    private var itemsContainer: LinearLayout? = null
    private var progressView: View? = null

    override val key: String
        get() = RequestCodes.notesUnitKey()

    override val layoutResId = R.layout.fragment_home_notes_unit

    override fun bindViews() {
        // Requires the unit's view to exist already, since `view!!` throws otherwise.
        itemsContainer = view!!.findViewById(R.id.items_container) as LinearLayout
        progressView = view!!.findViewById(R.id.notes_progress)
    }

    override fun refresh() {
        loadNotes()
    }

    private fun addNote(note: Note) {
        val view = View.inflate(homeFragment.activity, R.layout.fragment_home_notes_unit_item, null)
        (view.findViewById(R.id.name) as TextView).text = note.description
        view.findViewById<View>(R.id.list_item).setOnClickListener {
            openLink(note.ref)
        }
        view.findViewById<View>(R.id.clear_btn).setOnClickListener {
            deleteNote(note)
        }
        // A divider goes only between rows: the first row gets none and each later row is preceded
        // by one, so three notes give row, divider, row, divider, row.
        if (itemsContainer!!.childCount > 0) {
            itemsContainer!!.addView(View.inflate(homeFragment.activity, R.layout.horizontal_divider, null))
        }
        itemsContainer!!.addView(view)
    }

    // Links have the form "<type>_<id>", e.g. "transaction_42", or are the "sync_error" marker
    private fun openLink(link: String?) {
        if (link == null) {
            return
        }
        if (link.startsWith("transaction")) {
            // Limit 0 plus `dropLastWhile` discards trailing empty pieces, and only `parts[1]` is
            // read. So "transaction_42" opens id 42, "transaction" alone opens nothing, and
            // "transaction_x" throws `NumberFormatException`, which is caught and opens nothing.
            val parts = link.split("_".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (parts.size >= 2) {
                try {
                    val id = java.lang.Long.parseLong(parts[1])
                    EditTransactionActivity
                            .startFromFragment(homeFragment, RequestCodes.editTransactionRequest(), id)
                } catch(e: Exception) {
                    // do nothing
                }

            }
        } else if (link.startsWith("budget")) {
            val parts = link.split("_".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (parts.size >= 2) {
                try {
                    val id = java.lang.Long.parseLong(parts[1])
                    BudgetPlanActivity
                            .start(homeFragment, RequestCodes.budgetPlanRequestCode(),
                                    id)
                } catch(e: Exception) {
                    // do nothing
                }

            }
        } else if (link.startsWith("debt")) {
            val parts = link.split("_".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (parts.size >= 2) {
                try {
                    val id = java.lang.Long.parseLong(parts[1])
                    DebtActivity
                            .actionStart(homeFragment, RequestCodes.debtRequestCode(), id)
                } catch(e: Exception) {
                    // do nothing
                }
            }
        } else if (link == "sync_error") {
            (homeFragment.activity as MainActivity).showSection(NavigationSection.SYNC)
        }
    }

    private fun deleteNote(note: Note) {
        showProgress()
        // Emitted items are ignored; only completion matters, and it rebuilds every row through
        // `loadNotes`.
        homeFragment.dataManager.noteRepository.observeNoteDeletion(note.id.toLong()).subscribe({ }, {
            // On error, the rows from before the delete are shown again unchanged.
            showItems()
            homeFragment.showMessage(it.message)
        }, {
            loadNotes()
        })
    }

    private fun loadNotes() {
        showProgress()
        // Cleared before fetching, so rows and dividers from a previous load are not duplicated.
        itemsContainer!!.removeAllViews()
        homeFragment.dataManager.noteRepository.getNotes().subscribe({
            // An empty result leaves the container visible but empty, with no placeholder.
            showItems()
            for (note in it) {
                addNote(note)
            }
        }, {
            showItems()
            homeFragment.showMessage(it.message)
        })
    }

    private fun showProgress() {
        // Uses `?.`, so both helpers do nothing if called before `bindViews`.
        itemsContainer?.visibility = View.GONE
        progressView?.visibility = View.VISIBLE
    }

    private fun showItems() {
        itemsContainer?.visibility = View.VISIBLE
        progressView?.visibility = View.GONE
    }
}
