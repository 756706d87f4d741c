package net.ixnotix.praecomanager

/** One shift of a mass's schedule. */
data class Shift(
    val id: Int,
    val time: String?,
    val timeLabel: String,
    val note: String?,
    val lectorId: Int?,
    val lectorName: String,
    val positionId: Int?,
    val positionName: String?,
    val massId: Int?,
)
