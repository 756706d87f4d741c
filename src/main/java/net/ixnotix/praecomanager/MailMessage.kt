/*
 * Holds one opened mail message: headers, HTML body, attachments, recipients and an optional
 * error.
 */
package net.ixnotix.praecomanager

data class MailMessage(
    val subject: String,
    val from: String,
    val date: String,
    val html: String,
    val attachments: List<String>,
    val error: String?,
    // Recipients; empty by default.
    val to: String = "",
    val cc: String = "",
)
