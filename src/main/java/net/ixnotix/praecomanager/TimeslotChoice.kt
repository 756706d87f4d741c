/*
 * Describes a timeslot choice by weekday; time, position name and note may be null.
 */
package net.ixnotix.praecomanager

data class TimeslotChoice(val id: Int, val weekDay: Int, val time: String?, val positionName: String?, val note: String?, val active: Boolean)
