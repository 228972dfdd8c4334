package com.fenladex.money.sync.dropbox

/**
 * The sync folder on Dropbox, reached with the access token kept in the preferences. Files are
 * named relative to the folder.
 */
class DropboxSession(token: String) {
    private val client = DropboxClient(token)

    /**
     * Creates the sync folder when it does not exist yet.
     */
    fun open() {
        if (!client.exists(getFolderPath())) {
            client.createFolder(getFolderPath())
        }
    }

    /**
     * The file's text, or null when there is no such file.
     */
    fun read(name: String): String? {
        val path = path(name)
        return if (client.exists(path)) client.readText(path) else null
    }

    fun write(name: String, content: String) {
        client.upload(path(name), content)
    }

    fun delete(name: String) {
        client.delete(path(name))
    }

    private fun path(name: String) = getFolderPath() + "/" + name

    companion object {
        private const val FOLDER_PATH = "/money"

        /**
         * The path of the sync folder. It exists once a device has synced.
         */
        fun getFolderPath(): String = FOLDER_PATH
    }
}
