package net.ixnotix.praecomanager

import java.io.IOException

/** A failed API call. [code] is the server's machine-readable error. */
class ApiException(
    message: String,
    val code: String? = null,
    val status: Int = 0,
) : IOException(message)
