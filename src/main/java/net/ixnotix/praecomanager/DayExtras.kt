/*
 * Pairs a day's shifts with its lector notes in one value.
 */
package net.ixnotix.praecomanager

data class DayExtras(val shifts: List<Shift>, val notes: List<DayNote>)
