package net.ixnotix.praecomanager

/** A content section of a page. */
data class ContentSection(
    val id: Int, val page: Int, val name: String, val body: String, val sort: String, val active: Boolean,
)
