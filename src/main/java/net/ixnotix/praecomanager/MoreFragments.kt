/*
 * Fragment-argument keys that are private top-level constants, so they are visible only within
 * this file.
 */
package net.ixnotix.praecomanager

// Fragment-argument keys.
private const val ARG_ID = "id"
private const val ARG_TABLE = "table"
