package net.ixnotix.praecomanager

/** One page of mail message rows. */
data class MailList(
    val total: Int,
    val offset: Int,
    val messages: List<MailMessageRow>,
    val error: String?,
)
