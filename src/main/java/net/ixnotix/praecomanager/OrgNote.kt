/*
 * Holds one organizational note; eventId is null when the note belongs to no event.
 */
package net.ixnotix.praecomanager

data class OrgNote(val id: Int, val eventId: Int?, val title: String, val body: String, val sort: Int)
