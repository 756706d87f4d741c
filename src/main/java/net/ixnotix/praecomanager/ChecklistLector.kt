/*
 * One lector for checklists, with a display label and active flag.
 */
package net.ixnotix.praecomanager

data class ChecklistLector(val id: Int, val label: String, val active: Boolean)
