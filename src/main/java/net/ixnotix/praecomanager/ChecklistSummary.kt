package net.ixnotix.praecomanager

/** A checklist in the list, with its item counts; the date is kept as an unparsed string. */
data class ChecklistSummary(val id: Int, val title: String, val date: String, val itemCount: Int, val checkedCount: Int)
