package com.fenladex.money.data.repository

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.DataManager
import com.fenladex.money.data.model.IconGroups
import rx.Observable
import java.io.File
import java.io.FileInputStream
import java.io.IOException

private const val ICONS_FOLDER = "icons/"

/** The list of the icon groups, in the icons folder beside the icons. */
private const val ICON_GROUPS_FILE = "groups.txt"

/**
 * Emits the bitmap of a category icon: the app's icon asset of that file name (for example
 * "finance_006.png"), or the image file when name is an absolute path. An icon that cannot be
 * read or decoded goes to onError. The work runs where the caller subscribes.
 */
fun DataManager.loadIcon(name: String): Observable<Bitmap> {
    return Observable.fromCallable {
        val file = File(name)
        val stream = if (file.isAbsolute) FileInputStream(file) else MoneyApp.getInstance().assets.open(ICONS_FOLDER + name)
        stream.use { BitmapFactory.decodeStream(it) ?: throw IOException("Cannot decode the icon $name") }
    }
}

/**
 * Emits the category icons by group, as the asset icons/groups.txt lists them: one group a line,
 * "key|title|icon file names separated by spaces", in display order. Blank lines and lines that
 * start with # are skipped. The work runs where the caller subscribes.
 */
fun DataManager.getIconGroups(): Observable<IconGroups> {
    return Observable.fromCallable {
        val groups = ArrayList<Pair<String, String>>()
        val icons = LinkedHashMap<String, List<String>>()
        MoneyApp.getInstance().assets.open(ICONS_FOLDER + ICON_GROUPS_FILE).bufferedReader().useLines { lines ->
            for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                val parts = line.split("|")
                if (parts.size != 3) {
                    throw IOException("Bad line in the icon groups: $line")
                }
                val key = parts[0].trim()
                groups.add(Pair(key, parts[1].trim()))
                icons[key] = parts[2].trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            }
        }
        IconGroups(groups, icons)
    }
}

