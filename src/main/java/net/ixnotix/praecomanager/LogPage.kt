/*
 * One page of log entries, with the total count and page numbers.
 */
package net.ixnotix.praecomanager

data class LogPage(val rows: List<LogEntry>, val total: Int, val page: Int, val pages: Int)
