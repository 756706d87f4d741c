package net.ixnotix.praecomanager

/**
 * Upload size limit and scan settings.
 */
data class UploadLimits(
    val maxBytes: Long,
    val maxLabel: String,
    val scanEnabled: Boolean,
    val scanMessage: String
)
