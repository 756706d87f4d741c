/*
 * Pairs a token string with its description text.
 */
package net.ixnotix.praecomanager

data class TagInfo(val token: String, val description: String)
