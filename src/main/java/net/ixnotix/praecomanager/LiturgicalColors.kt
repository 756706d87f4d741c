package net.ixnotix.praecomanager

import android.graphics.Color

/** Day colors by color class ("green", "violet", …) from the lookups' color rows. */
object LiturgicalColors {
    @Volatile
    private var rows: Map<String, ColorRow> = emptyMap()

    /** Refreshes the rows; does network work, so call it off the main thread. */
    fun load() {
        rows = Repository.lookups().value.colors.associateBy { it.name.lowercase() }
    }

    /** Soft background for a day; transparent when the class is unknown. */
    fun tint(colorClass: String?): Int = color(colorClass, "softBackground")

    /** Bold color for a day's accent bar; transparent when the class is unknown. */
    fun accent(colorClass: String?): Int = color(colorClass, "boldBackground")

    private fun color(colorClass: String?, field: String): Int =
        rows[colorClass?.lowercase()]?.values?.get(field)
            ?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: Color.TRANSPARENT
}
