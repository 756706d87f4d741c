/*
 * One checklist entry, with an optional lector id and checked flag.
 */
package net.ixnotix.praecomanager

data class ChecklistItem(val id: Int, val lectorId: Int?, val name: String, val checked: Boolean)
