/*
 * One calendar day: its masses, its events, and whether it falls in the month.
 */
package net.ixnotix.praecomanager

import java.time.LocalDate

data class Day(
    val date: LocalDate,
    val inMonth: Boolean,
    val colorClass: String?,
    val feast: String?,
    val masses: List<Mass>,
    val events: List<CalEvent>,
)
