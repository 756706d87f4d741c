/*
 * Holds one email entry with its id, a numeric type and a note.
 */
package net.ixnotix.praecomanager

data class LectorEmail(
    val id: Int,
    val email: String,
    val type: Int,
    val note: String
)
