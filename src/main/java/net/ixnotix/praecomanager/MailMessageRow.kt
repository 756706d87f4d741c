/*
 * Summarizes one listed message by uid, with a seen flag.
 */
package net.ixnotix.praecomanager

data class MailMessageRow(
    val uid: Int,
    val subject: String,
    val from: String,
    val date: String,
    val seen: Boolean,
)
