package net.ixnotix.praecomanager

/**
 * A lector as shown in the pick-lector dialogs: id, name, group, and note tags.
 */
data class PickableLector(val id: Int, val name: String, val group: String?, val notes: List<LectorNote>)
