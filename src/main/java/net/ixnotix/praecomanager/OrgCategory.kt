package net.ixnotix.praecomanager

/** An organization document category. */
data class OrgCategory(val id: Int, val name: String, val sort: Int)
