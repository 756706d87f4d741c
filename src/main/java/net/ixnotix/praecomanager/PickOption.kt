package net.ixnotix.praecomanager

/** One option that can be picked in the choice dialogs. */
class PickOption(val id: Int?, val label: String, val group: String? = null)
