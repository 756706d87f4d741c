package net.ixnotix.praecomanager

/** Lookup data: weekdays, colors, languages, time zones and tags. */
data class Lookups(
    val weekdays: List<IdName>,
    val colors: List<ColorRow>,
    val languages: Map<String, String>,
    val serverDefaultLanguage: String,
    val timezones: List<String>,
    val tags: List<TagInfo>,
)
