/*
 * Serves a folder chooser: listFolderItems turns a folder's entries into FlaggedValue rows sorted
 * by FileComparator, led by a parent-folder row. deleteFile and createChildFolder wrap Commons IO
 * calls.
 */
package com.fenladex.money.data.repository;

import com.fenladex.money.data.DataManager;
import com.fenladex.money.ui.FlaggedValue;
import com.fenladex.money.ui.fragment.ChooseFileFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class FileManager extends BackupBase {
    public FileManager(DataManager dataManager) {
        super(dataManager);
    }


    public final List<FlaggedValue> listFolderItems(File folder1, boolean includeFilesOnly) {
        File[] files = folder1.listFiles();
        // Stays null when listFiles returns null, which happens when the path is not a directory
        // or cannot be read.
        List<FlaggedValue> items = null;


        if (files != null) {
            Arrays.sort(files, new FileComparator());
            items = new ArrayList<>();
            // The first entry stands for the parent folder
            items.add(new FlaggedValue(ChooseFileFragment.Companion.getTypeParent(), null));

            for (int i = 0; i < files.length; i++) {
                // When includeFilesOnly is set, only directories are added; otherwise every entry
                // is.
                if (!includeFilesOnly || files[i].isDirectory()) {
                    items.add(new FlaggedValue(ChooseFileFragment.Companion.getTypeItem(), files[i]));
                }
            }

        }
        return items;

    }

    public final void deleteFile(File file) {
        // deleteQuietly removes directories recursively and throws nothing on failure.
        org.apache.commons.io.FileUtils.deleteQuietly(file);
    }

    public final void createChildFolder(File parent, String name) throws java.io.IOException {
        // A null parent is ignored; forceMkdir also creates missing parents and throws IOException
        // when the folder cannot be made.
        if (parent != null) {

            File child = new File(parent, name);
            org.apache.commons.io.FileUtils.forceMkdir(child);
        }
    }
}
