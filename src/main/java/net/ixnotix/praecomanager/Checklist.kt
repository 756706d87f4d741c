/*
 * Holds one checklist: its id, title, date text and items.
 */
package net.ixnotix.praecomanager

data class Checklist(val id: Int, val title: String, val date: String, val items: List<ChecklistItem>)
