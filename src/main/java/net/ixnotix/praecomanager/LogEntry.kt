/*
 * One audit log record as parsed from the server log response.
 */
package net.ixnotix.praecomanager

data class LogEntry(val date: String, val user: String, val action: String, val description: String, val ip: String)
