package net.ixnotix.praecomanager

/**
 * The folder list as pairs, and the sent folder.
 */
data class SentFolders(val folders: List<Pair<String, String>>, val sent: String?)
