/*
 * One profile email with type, note and lock flag; id is nullable.
 */
package net.ixnotix.praecomanager

data class ProfileEmail(
    val id: Int?,
    val email: String,
    val type: Int,
    val note: String,
    val locked: Boolean
)
