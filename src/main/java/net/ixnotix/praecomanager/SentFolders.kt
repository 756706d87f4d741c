package net.ixnotix.praecomanager

/**
 * Ordnerliste als Paare sowie der Gesendet-Ordner.
 */
data class SentFolders(val folders: List<Pair<String, String>>, val sent: String?)
