package com.fenladex.money.data.repository

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.DataManager
import rx.Observable
import java.io.File
import java.io.FileInputStream
import java.io.IOException

private const val ICONS_FOLDER = "icons/"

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
