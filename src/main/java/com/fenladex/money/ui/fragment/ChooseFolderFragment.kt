/*
 * A dialog for browsing directories and picking one, with the choice reported through a callback
 * set by setOnFolderSelected. currentFolder is the shared state. It is seeded by create() or,
 * failing that, by the external storage root in onViewCreated. Each navigation step moves it and
 * reloads the RecyclerView from dataManager.folderRepository.getFolderFiles, and confirmSelection
 * hands its final value to the listener. Creating a folder goes through the same repository and
 * reloads the current listing once it completes. Each subscription is added to the inherited
 * subscriptions collection.
 */
package com.fenladex.money.ui.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.os.Environment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.fenladex.money.R
import com.fenladex.money.ui.FlaggedValue
import rx.functions.Action0
import rx.functions.Action1
import java.io.File

class ChooseFolderFragment : BaseDialogFragment(){
    private var onFolderSelected:((File)->Unit)? = null

    private var recyclerView:RecyclerView? = null
    private var pathView:TextView? = null

    private var currentFolder:File? = null

    /**
     * Ignores the Unit values emitted by folder creation, so only the error and completion
     * callbacks affect the screen. It keeps no state, so one shared INSTANCE serves every call.
     */
    private class NoOpConsumer<T> : Action1<Unit> {
        override fun call(t: Unit?) {
            //do nothing
        }

        companion object {
            val INSTANCE = NoOpConsumer<Unit>()
        }

    }


    /**
     * Binds one FlaggedValue row, either the ".." entry or a File entry.
     */
    private inner class FolderViewHolder(itemView:View): RecyclerView.ViewHolder(itemView) {
        fun bind(info:FlaggedValue) {
            val icon = itemView.findViewById(R.id.icon) as ImageView
            val textView = itemView.findViewById(R.id.name) as TextView

            // typeParent rows stand for the ".." entry that goes up one level; every other row
            // carries a File in value.
            if (info.code == ChooseFileFragment.typeParent) {
                icon.visibility = View.VISIBLE
                textView.text = ".."
            } else {
                icon.visibility = View.VISIBLE
                val folder = info.value as File
                textView.text = folder.name
            }

            // The listener is attached again on every bind, so a recycled row dispatches the item
            // it now shows rather than the one it was first bound to.
            itemView.findViewById<View>(R.id.list_item).setOnClickListener { onItemClick(info) }
        }
    }

    /**
     * items is filled only by showItems, which replaces its whole contents.
     */
    private inner class ListAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val items = ArrayList<FlaggedValue>()

        fun createHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
            val v = LayoutInflater.from(activity).inflate(R.layout.fragment_choose_folder_item, parent, false)
            return FolderViewHolder(v)
        }

        fun bindHolder(holder: FolderViewHolder, position: Int) {
            val info = items[position]
            holder.bind(info)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindHolder(holder as FolderViewHolder, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createHolder(parent, viewType)
        }
    }

    /**
     * Clicks on entries that are not directories are ignored. Unlike navigateUp, this sets
     * currentFolder before the listing is fetched, so the path label and the next load follow the
     * new folder straight away.
     */
    private fun onItemClick(item:FlaggedValue) {
        if (item.code == ChooseFileFragment.typeParent) {
            navigateUp()
        } else {
            val folder = item.value as File
            if (folder.isDirectory) {
                currentFolder = folder
                loadFolder()
            }
        }
    }

    /**
     * The list is cleared and refilled in place and the adapter reports a full change.
     * recyclerView must already be set by onViewCreated.
     */
    private fun showItems(list:List<FlaggedValue>) {
        val adapter = recyclerView!!.adapter as ListAdapter
        adapter.items.clear()
        adapter.items.addAll(list)
        adapter.notifyDataSetChanged()

        showContent()
    }

    /**
     * If the repository call fails, its message is shown and the listing stays as it was. If it
     * succeeds, loadFolder runs again so the new subfolder appears.
     */
    private fun createFolder(name:String) {
        showProgressInvisible()
        val subscription = dataManager.folderRepository.createFolder(currentFolder, name).subscribe(NoOpConsumer.INSTANCE, Action1<Throwable> {
            showContent()
            showMessage(it.message)
        }, Action0 {
            showContent()
            loadFolder()
        })
        subscriptions.add(subscription)
    }

    private fun showNewFolderDialog() {
        val view = View.inflate(activity, R.layout.view_new_name, null)
        val name = view.findViewById(R.id.name) as EditText

        AlertDialog.Builder(activity)
                .setTitle(R.string.new_folder)
                .setView(view)
                .setPositiveButton(R.string.ok) { _, _ ->
                    val editable = name.text
                    // A blank name is dropped without any message, and the dialog still closes.
                    if (!TextUtils.isEmpty(editable)) {
                        createFolder(editable.toString())
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    /**
     * currentFolder is non-null by the time the OK button can be pressed, because onViewCreated
     * fills it before loading.
     */
    private fun confirmSelection() {
        onFolderSelected?.invoke(currentFolder!!)
        dismiss()
    }

    /**
     * The path label is updated before the fetch starts. A null list from the repository is shown
     * as an empty folder, and a null currentFolder clears both the label and the list.
     */
    private fun loadFolder() {
        if (currentFolder != null) {
            pathView!!.text = currentFolder!!.path

            showProgressInvisible()
            val subscription = dataManager.folderRepository.getFolderFiles(currentFolder!!, true).subscribe(Action1<List<FlaggedValue>?> { list ->
                showContent()
                showItems(list?: emptyList())
            }, Action1<Throwable> {
                showContent()
                showMessage(it.message)
            })
            subscriptions.add(subscription)
        } else {
            pathView!!.text = ""
            showItems(emptyList())
        }
    }

    /**
     * currentFolder changes only after the parent's listing arrives non-null, so a failed step up
     * leaves the user in the same folder.
     */
    private fun navigateUp() {
        val parent = currentFolder!!.parentFile
        if (parent == null) {
            // At the filesystem root, for example "/", parentFile is null, so the toast is
            // formatted with the literal text "null".
            Toast.makeText(activity, getString(R.string.folder_was_not_opened, "null"), Toast.LENGTH_SHORT).show()
        } else {
            showProgressInvisible()
            val subscription = dataManager.folderRepository.getFolderFiles(parent, true).subscribe(Action1<List<FlaggedValue>?> { list ->
                showContent()
                if (list == null) {
                    Toast.makeText(activity, getString(R.string.folder_was_not_opened, parent.path), Toast.LENGTH_SHORT).show()
                } else {
                    currentFolder = parent
                    pathView!!.text = currentFolder!!.path
                    showItems(list)
                }
            }, Action1<Throwable> {
                showContent()
                showMessage(it.message)
            })
            subscriptions.add(subscription)
        }
    }

    fun setOnFolderSelected(listener:((File)->Unit)?) {
        onFolderSelected = listener
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_choose_folder, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog.setTitle(R.string.choose_folder_title)
        recyclerView = view.findViewById(R.id.list) as RecyclerView
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView!!.adapter = ListAdapter()
        setViews(view.findViewById(R.id.progress_bar), recyclerView!!)

        pathView = view.findViewById(R.id.path) as TextView
        view.findViewById<View>(R.id.ok_btn).setOnClickListener { confirmSelection() }
        view.findViewById<View>(R.id.cancel_btn).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.add_folder).setOnClickListener { showNewFolderDialog() }

        // create() may already have set a starting folder; the external storage root is used only
        // when it did not.
        if (currentFolder == null) {
            currentFolder = Environment.getExternalStorageDirectory()
        }
        loadFolder()
    }

    companion object {
        /**
         * The starting folder is stored in a plain field rather than in an arguments Bundle.
         */
        fun create(folder:File):ChooseFolderFragment {
            val fragment = ChooseFolderFragment()
            fragment.currentFolder = folder
            return fragment
        }
    }

}
