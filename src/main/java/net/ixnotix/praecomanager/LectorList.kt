/*
 * Bundles a list of lectors with a list of timeslot choices in one value.
 */
package net.ixnotix.praecomanager

data class LectorList(
    val lectors: List<Lector>,
    val timeslots: List<TimeslotChoice>
)
