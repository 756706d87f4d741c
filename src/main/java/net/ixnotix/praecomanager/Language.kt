package net.ixnotix.praecomanager

/**
 * The server's language block. codeFor looks an id up in codes and falls back to siteCode.
 */
data class Language(
    val choice: String = "",
    val options: Map<String, String> = emptyMap(),
    val codes: Map<String, String> = emptyMap(),
    val siteName: String = "",
    val siteCode: String = "",
    val current: String = "",
) {
    /**
     * An id absent from codes gets siteCode rather than null.
     */
    fun codeFor(id: String): String = codes[id] ?: siteCode
}
