/*
 * Holds one event with its optional time, notes and attached documents.
 */
package net.ixnotix.praecomanager

data class OrgEvent(
    val id: Int, val title: String, val date: String, val time: String?,
    val body: String, val notes: List<OrgNote> = emptyList(), val documents: List<OrgDocument> = emptyList(),
)
