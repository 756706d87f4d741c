package net.ixnotix.praecomanager

/**
 * Ergebnis des Absende-/Speicher-Laufs.
 */
data class SendResult(
    val ok: Boolean,
    val sent: Boolean,
    val saved: Boolean,
    val error: String?,
    val delivered: Int?,
    val failed: Int?,
    val log: List<String>,
    val savedFolder: String? = null
)
