/*
 * Holds one options table row: its id, active flag and string fields.
 */
package net.ixnotix.praecomanager

data class OptionRow(val id: Int, val active: Boolean, val values: Map<String, String>)
