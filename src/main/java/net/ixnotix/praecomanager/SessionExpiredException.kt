package net.ixnotix.praecomanager

import java.io.IOException

/**
 * Sitzung abgelaufen (Neuanmeldung erforderlich).
 */
class SessionExpiredException : IOException("Session expired")
