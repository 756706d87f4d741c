package net.ixnotix.praecomanager

import java.io.File

/** A file picked from the device: display name, MIME type and local copy. */
class PickedFile(
    val name: String,
    val mime: String,
    val file: File
)

/** A file fetched by [Api.download]: same members, saved under `cacheDir/downloads`. */
typealias Download = PickedFile
