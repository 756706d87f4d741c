package net.ixnotix.praecomanager

/** A calendar event. */
data class CalEvent(
    val id: Int,
    val timeIso: String?,
    val timeLabel: String?,
    val description: String,
    val colorId: Int?,
)
