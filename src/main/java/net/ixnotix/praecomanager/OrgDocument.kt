package net.ixnotix.praecomanager

/**
 * One document of the organization repository, with its category and
 * the title of the event it belongs to, if any.
 */
data class OrgDocument(
    val id: Int, val name: String, val mime: String, val size: Long,
    val categoryId: Int?, val categoryName: String?,
    val eventTitle: String?, val publicToken: String?, val createdAt: String,
)
