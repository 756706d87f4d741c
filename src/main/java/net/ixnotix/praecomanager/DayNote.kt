/*
 * A lector's note, with optional start and end dates kept as strings.
 */
package net.ixnotix.praecomanager

data class DayNote(
    val id: Int,
    val lectorId: Int,
    val lectorName: String,
    val note: String,
    val start: String?,
    val end: String?,
)
