/*
 * Wraps one Dropbox API v2 client, built once in the constructor from the given access token, and
 * maps path-based file operations onto its files() calls. upload and readText move a whole file
 * through memory as text. startDownload and startUpload instead hand back the SDK's downloader or
 * uploader, so the caller drives the transfer. Both upload paths use overwrite mode.
 */
package com.fenladex.money.sync.dropbox

import com.dropbox.core.DbxDownloader
import com.dropbox.core.DbxHost
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.GetMetadataErrorException
import com.dropbox.core.v2.files.UploadUploader
import com.dropbox.core.v2.files.WriteMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * Обёртка над Dropbox-SDK: работа с файлами и папками по путям.
 */
class DropboxClient(token: String) {
    private val dbxClientV2: DbxClientV2

    init {
        val config = DbxRequestConfig.newBuilder("MoneyApp-android/1.0")
            .withUserLocale(Locale.getDefault().toString())
            .withHttpRequestor(StandardHttpRequestor.INSTANCE)
            .build()
        // The setting money.dropboxHost names a base host (the SDK's api-<base>, api-content-<base>, ...) instead of Dropbox's.
        val host = System.getProperty("money.dropboxHost")?.let { DbxHost.Reader.readFully("\"" + it + "\"") } ?: DbxHost.DEFAULT
        dbxClientV2 = DbxClientV2(config, token, host)
    }

    fun upload(path: String, content: String) {
        // Kotlin's toByteArray encodes as UTF-8, which matches the UTF-8 decoding in readText.
        val data = content.toByteArray()
        val input = ByteArrayInputStream(data)
        // OVERWRITE replaces any file already at the path instead of failing or creating a renamed
        // copy.
        dbxClientV2.files().uploadBuilder(path)
            .withMode(WriteMode.OVERWRITE)
            .start()
            .uploadAndFinish(input)
        input.close()
    }

    fun exists(path: String): Boolean {
        return try {
            // A missing path arrives as GetMetadataErrorException and becomes false. Other
            // failures, such as network or auth errors, propagate. A folder at the path also
            // counts as existing.
            dbxClientV2.files().getMetadata(path) != null
        } catch (e: GetMetadataErrorException) {
            false
        }
    }

    fun readText(path: String): String {
        val out = ByteArrayOutputStream()
        // The whole file is buffered in memory before it is decoded.
        dbxClientV2.files().download(path).download(out)
        out.close()
        return out.toString("UTF-8")
    }

    fun startDownload(path: String): DbxDownloader<FileMetadata> {
        // Возвращаем загрузчик, вызывающий сам забирает поток через .download(out).
        return dbxClientV2.files().download(path)
    }

    /**
     * The caller must finish the upload, for example with uploadAndFinish, and close the returned
     * uploader.
     */
    fun startUpload(path: String): UploadUploader {
        return dbxClientV2.files().uploadBuilder(path)
            .withMode(WriteMode.OVERWRITE)
            .start()
    }

    fun delete(path: String) {
        dbxClientV2.files().delete(path)
    }

    fun createFolder(path: String) {
        dbxClientV2.files().createFolder(path)
    }
}
