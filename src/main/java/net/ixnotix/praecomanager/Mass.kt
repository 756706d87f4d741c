/*
 * A mass with optional name, link and lectionary, plus its shifts.
 */
package net.ixnotix.praecomanager

data class Mass(val id: Int, val name: String?, val url: String?, val lectionary: String?, val shifts: List<Shift>)
