/*
 * Shows a dialog that browses folders on storage and passes a chosen file to a callback.
 * onViewCreated wires the list, path label, name field and buttons, falls back to the external
 * storage root when no folder was supplied, then loads the folder listing asynchronously through
 * the repository. Each listing replaces the adapter's items. Tapping a directory reloads that
 * folder, while tapping a file or OK passes a File to onFileChosen and dismisses. currentFolder is
 * the state shared by refreshFolder, navigateUp and confirmFileName, and the parent row changes it
 * only after the parent's listing has loaded.
 */
package com.fenladex.money.ui.fragment

import android.os.Bundle
import android.os.Environment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.fenladex.money.R
import com.fenladex.money.ui.FlaggedValue
import java.io.File

class ChooseFileFragment : BaseDialogFragment() {

    companion object {

        /**
         * Compared with FlaggedValue.code: only typeParent is tested, so any other code is handled
         * as an entry whose value is a File.
         */
        val typeParent = 0
        val typeItem = 1

        fun newInstance(initialFileName: String) = ChooseFileFragment().also {
            it.initialFileName = initialFileName
        }

        /**
         * Presetting currentFolder makes onViewCreated skip initRootFolder and open this folder
         * directly.
         */
        fun newInstance(folder: File, initialFileName: String) = ChooseFileFragment().also {
            it.initialFileName = initialFileName
            it.currentFolder = folder
        }
    }

    private var initialFileName: String? = null

    private var currentFolder: File? = null

    /**
     * Nullable, so if it is never set, picking a file only dismisses the dialog.
     */
    private var onFileChosen: ((File) -> Unit)? = null

    private var list: RecyclerView? = null

    private var pathView: TextView? = null

    private var fileNameEdit: EditText? = null

    fun setOnFileChosen(callback: ((File) -> Unit)?) {
        onFileChosen = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_choose_file, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog.setTitle(R.string.choose_file_title)
        list = view.findViewById(R.id.list) as RecyclerView
        list!!.layoutManager = LinearLayoutManager(activity)
        list!!.adapter = ListAdapter()

        val progressBar = view.findViewById<View>(R.id.progress_bar)
        setViews(progressBar, list!!)

        pathView = view.findViewById(R.id.path) as TextView
        fileNameEdit = view.findViewById(R.id.file_edit) as EditText

        view.findViewById<View>(R.id.ok_btn).setOnClickListener {
            confirmFileName()
        }

        view.findViewById<View>(R.id.cancel_btn).setOnClickListener {
            dismiss()
        }

        // A null initial name leaves the field empty.
        fileNameEdit!!.setText(initialFileName ?: "")

        // The root is used only when no folder came from newInstance, so a supplied folder is
        // never overwritten.
        if (currentFolder == null) {
            initRootFolder()
        }

        refreshFolder()
    }

    private fun onItemClick(item: FlaggedValue) {
        if (item.code == ChooseFileFragment.typeParent) {
            navigateUp()
        } else {
            // Non-parent items must carry a File, or this cast throws.
            val file: File = item.value as File

            // An entry that is neither a file nor a directory, for example one deleted since the
            // listing, is ignored.
            if (file.isFile) {
                onFileChosen?.invoke(file)
                dismiss()
            } else if (file.isDirectory) {
                currentFolder = file
                refreshFolder()
            }
        }
    }

    /**
     * Mutates the adapter's list in place and redraws every row, because notifyDataSetChanged
     * carries no item positions.
     */
    private fun replaceItems(items: List<FlaggedValue>) {
        (list!!.adapter as ListAdapter).also {
            it.items.clear()
            it.items.addAll(items)
            it.notifyDataSetChanged()
        }
    }

    private fun initRootFolder() {
        currentFolder = Environment.getExternalStorageDirectory()
    }

    private fun confirmFileName() {
        // Builds the result from the current folder plus the typed name, for example folder
        // /sdcard and name data.csv give /sdcard/data.csv. The file is not checked for existence.
        onFileChosen?.invoke(File(currentFolder, fileNameEdit!!.text.toString()))
        dismiss()
    }

    private fun refreshFolder() {
        val folder = currentFolder
        if (folder != null) {
            pathView!!.text = folder.path

            // The error and success handlers both call showContent, so the hidden state is always
            // cleared.
            showProgressInvisible()
            subscriptions.add(dataManager
                    .folderRepository
                    .getFolderFiles(folder)
                    .subscribe({
                        showContent()
                        // A null listing is shown as an empty folder here, unlike navigateUp,
                        // which treats null as a failure.
                        replaceItems(it ?: emptyList())
                    }, {
                        showContent()
                        showMessage(it.message)
                    }))

        } else {
            // With no folder, the path label and list are cleared, so no stale rows remain.
            pathView!!.text = ""
            replaceItems(emptyList())
        }
    }

    private fun navigateUp() {
        // parentFile is null at the filesystem root, for example for "/".
        val folderToNavigate = currentFolder!!.parentFile

        if (folderToNavigate == null) {
            // The literal "null" fills the folder slot because there is no parent path to show.
            Toast.makeText(activity, getString(R.string.folder_was_not_opened, "null"), Toast.LENGTH_SHORT).show()
            return
        }

        showProgressInvisible()
        subscriptions.add(dataManager
                .folderRepository
                .getFolderFiles(folderToNavigate)
                .subscribe({
                    showContent()
                    // A null listing leaves currentFolder and the visible list unchanged, so the
                    // user stays in the folder that did load.
                    if (it == null) {
                        Toast.makeText(activity, getString(R.string.folder_was_not_opened, folderToNavigate.path), Toast.LENGTH_SHORT).show()
                    } else {
                        currentFolder = folderToNavigate
                        pathView!!.text = currentFolder!!.path
                        replaceItems(it)
                    }
                }, {
                    showContent()
                    showMessage(it.message)
                }))
    }

    /**
     * Inner class, so binding can call the fragment's onItemClick.
     */
    private inner class ListAdapter : RecyclerView.Adapter<FileViewHolder>() {

        val items = ArrayList<FlaggedValue>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
            return FileViewHolder(LayoutInflater.from(activity)
                    .inflate(R.layout.fragment_choose_file_item, parent, false))
        }

        override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
            val item = items[position]
            holder.bind(item)
        }

        override fun getItemCount(): Int = items.size
    }

    private inner class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(info: FlaggedValue) {
            itemView.apply {
                val icon = findViewById(R.id.icon) as ImageView
                val nameView = findViewById(R.id.name) as TextView

                // The parent row shows "..", and directories show the icon. Files use INVISIBLE
                // rather than GONE, which keeps the icon's space so names stay aligned.
                if (info.code == typeParent) {
                    icon.visibility = View.VISIBLE
                    nameView.text = ".."
                } else {
                    val file: File = info.value as File

                    if (file.isFile) {
                        icon.visibility = View.INVISIBLE
                        nameView.text = file.name
                    } else {
                        icon.visibility = View.VISIBLE
                        nameView.text = file.name
                    }
                }

                // The listener is replaced on every bind, so a recycled row reports the item it
                // currently shows.
                findViewById<View>(R.id.list_item).setOnClickListener {
                    onItemClick(info)
                }
            }
        }
    }
}
