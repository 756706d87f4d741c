package net.ixnotix.praecomanager

/** A loaded value with an optional saved-at time. */
class Loaded<T>(val value: T, val savedAt: Long? = null)
