package net.ixnotix.praecomanager

/** An id with its display name (weekdays, positions, colors, availability). */
data class IdName(val id: Int, val name: String)
