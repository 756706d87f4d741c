package net.ixnotix.praecomanager

/**
 * Central place for host-specific values. To point the app at a different
 * deployment, change [BASE_URL] here and rebuild. [PRIVACY_URL]
 * must match the public URL the privacy policy is published under.
 */
object Config {
    /**
     * Keep this without a trailing slash, because every path below begins with one.
     */
    const val BASE_URL = "https://manager.example"
    const val PRIVACY_URL = "https://site.example/privacy/manager"

    // Server endpoints.
    const val AUTH_PATH = "/endpoints/ui/auth/index.php"
    const val CALENDAR_PATH = "/endpoints/ui/cal/index.php"
    const val CARDS_PATH = "/endpoints/ui/cal/cards.php"
    const val EDITOR_PATH = "/endpoints/ui/cal/editor.php"
    const val LECTORS_PATH = "/endpoints/ui/lectormanage/index.php"
    const val LOOKUPS_PATH = "/endpoints/ui/manager/index.php"

    /**
     * Callers append query strings such as "?page=" to these paths, so keep them free of their own
     * query or trailing slash.
     */
    const val SETTINGS_PATH = "/endpoints/ui/conf/index.php"
    const val CONTENT_PATH = "/endpoints/ui/content/index.php"     // page content sections
    const val EMAIL_INBOX_PATH = "/endpoints/ui/email/inbox.php"
    const val EMAIL_SEND_PATH = "/endpoints/ui/email/send.php"
    const val EMAIL_UPLOAD_PATH = "/endpoints/ui/email/upload.php"
    const val LOG_PATH = "/endpoints/ui/log/index.php"
    const val OPTIONS_PATH = "/endpoints/ui/options/index.php"
    const val ORGANIZE_PATH = "/endpoints/ui/organize/index.php"
    const val USER_PATH = "/endpoints/ui/user/config.php"

    /** Cache lifetime in milliseconds. */
    const val CACHE_TTL_MS = 5 * 60 * 1000L
}
