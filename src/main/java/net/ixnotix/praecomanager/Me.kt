package net.ixnotix.praecomanager

/** The signed-in user, as much as the screens need to know. */
data class Me(val id: Int, val name: String, val username: String)
