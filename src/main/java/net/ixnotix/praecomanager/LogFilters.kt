/*
 * Action and user values offered as choices in the log filter dialog.
 */
package net.ixnotix.praecomanager

data class LogFilters(val actions: List<String>, val users: List<String>)
