/*
 * Holds one lector note with an active flag; start, end and sort may be null.
 */
package net.ixnotix.praecomanager

data class LectorNote(
    val id: Int,
    val note: String,
    val start: String?,
    val end: String?,
    val sort: Int?,
    val active: Boolean
)
