package net.ixnotix.praecomanager

/** The configured sender, the upload limits and the address book entries. */
data class AddressBook(
    val fromEmail: String,
    val fromName: String,
    val limits: UploadLimits,
    val entries: List<BookEntry>,
)
