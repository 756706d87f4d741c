/*
 * Holds one timeslot's id, title, meta text and active flag.
 */
package net.ixnotix.praecomanager

data class Timeslot(val id: Int, val title: String, val meta: String, val active: Boolean)
