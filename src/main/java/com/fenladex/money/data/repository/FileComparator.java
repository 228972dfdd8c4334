/*
 * Supplies the Comparator that FileManager uses to sort a folder's entries before listing them;
 * compare delegates to compareFiles.
 */
package com.fenladex.money.data.repository;

import java.io.File;
import java.util.Comparator;

// Orders directories before files, then by name
final class FileComparator implements Comparator<File> {
    public final int compareFiles(File lhs, File rhs) {
        if (lhs.isDirectory() && !rhs.isDirectory()) {
            return -1;
        } else if (!lhs.isDirectory() && rhs.isDirectory()) {
            return 1;
        } else {
            // String.compareTo is case-sensitive, so uppercase names sort before lowercase.
            return lhs.getName().compareTo(rhs.getName());
        }
    }

    @Override
    public int compare(File lhs, File rhs) {
        return compareFiles(lhs, rhs);
    }
}
