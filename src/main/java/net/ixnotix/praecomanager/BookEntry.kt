package net.ixnotix.praecomanager

/** An entry with a name, an e-mail address and a role. */
data class BookEntry(val name: String, val email: String, val role: String)
