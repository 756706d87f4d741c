/*
 * Helpers that move files between the app's cache and other apps through content URIs.
 * openDownload exposes a cached download through FileProvider and tries a viewer first, then a
 * share chooser, then a toast. copyPicked streams a picked URI into cacheDir/downloads with a byte
 * cap and keeps the display name and MIME type beside the temp file. sizeLabel and
 * openPrivacyPolicy are small standalone UI helpers.
 */
package net.ixnotix.praecomanager

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

/** Open a cached [Download] in a viewer, falling back to a share chooser. */
fun openDownload(context: Context, download: Download) = with(context) {
    // FileProvider.getUriForFile throws IllegalArgumentException when no configured path of that
    // authority covers the file.
    val uri = FileProvider.getUriForFile(this, "$packageName.files", download.file)
    val view = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, download.mime)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        startActivity(view)
    } catch (e: ActivityNotFoundException) {
        // Reached when no activity handles ACTION_VIEW for this MIME type; sharing the same URI is
        // the fallback.
        val share = Intent(Intent.ACTION_SEND)
            .setType(download.mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(Intent.createChooser(share, download.file.name))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_viewer, Toast.LENGTH_LONG).show()
        }
    }
}

/**
 * Copy a picked URI into the download cache. Returns
 * null when it exceeds [maxBytes] (deleting the partial file).
 */
fun copyPicked(context: Context, uri: Uri, maxBytes: Long): PickedFile? = with(context) {
    var name: String? = null
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { c -> if (c.moveToFirst()) name = c.getString(0) }
    // The name comes from the provider's display name if there is one, else from the text after
    // the last '/' of the decoded last path segment, else from "file".
    val filename = name ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    val mime = contentResolver.getType(uri) ?: "application/octet-stream"
    val dir = File(cacheDir, "downloads").apply { mkdirs() }
    // The temp name is unique, so repeated picks of the same file never collide; the readable name
    // travels separately in PickedFile.
    val out = File.createTempFile("upload", ".tmp", dir)
    contentResolver.openInputStream(uri)!!.use { input ->
        out.outputStream().use { output ->
            val buf = ByteArray(64 * 1024)
            var total = 0L
            var n: Int
            while (input.read(buf).also { n = it } >= 0) {
                total += n
                // The total is checked before writing, so nothing past the cap reaches disk. With
                // maxBytes 100 and two 64-byte reads, the total is 128 on the second read and the
                // file is deleted. A file of exactly maxBytes is kept.
                if (total > maxBytes) {
                    out.delete()
                    return null
                }
                output.write(buf, 0, n)
            }
        }
    }
    return PickedFile(filename, mime, out)
}

/** Human size for a byte count. */
fun sizeLabel(context: Context, bytes: Long): String = with(context) { when {
    // Integer division truncates KB, so 1023 gives bytes and 1536 gives 1 KB. MB keeps one
    // decimal, so 1572864 gives 1.5.
    bytes < 1024 -> getString(R.string.size_b, bytes)
    bytes < 1024 * 1024 -> getString(R.string.size_kb, (bytes / 1024).toString())
    else -> getString(R.string.size_mb, String.format(appLocale, "%.1f", bytes / (1024.0 * 1024.0)))
} }

/** Open the privacy policy in a browser. */
fun openPrivacyPolicy(context: Context) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Config.PRIVACY_URL)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, R.string.no_browser, Toast.LENGTH_LONG).show()
    }
}
