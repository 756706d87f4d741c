package net.ixnotix.praecomanager

import java.io.File

/** Last good server answers as text files under `cacheDir/api`, read when the server can't be reached. */
object DiskCache {
    class Entry(val text: String, val savedAt: Long)

    private val dir: File get() = File(ManagerApp.instance.cacheDir, "api")

    fun read(key: String): Entry? =
        File(dir, key).takeIf { it.isFile }?.let { Entry(it.readText(), it.lastModified()) }

    fun write(key: String, text: String) {
        dir.mkdirs()
        File(dir, key).writeText(text)
    }

    fun clear() {
        dir.deleteRecursively()
    }
}
