package net.ixnotix.praecomanager

import android.content.Context
import com.google.android.material.textfield.TextInputEditText

/**
 * 12-hour label for a 24-hour `HHMM` time; only the AM/PM marker comes from
 * resources. Input that can't be normalised is returned unchanged.
 */
fun Context.timeLabel(hhmm: String): String {
    val t = Parse.normalizeTime(hhmm) ?: return hhmm
    val h = t.take(2).toInt()
    // Maps 0 to 12 and 13 to 1, so "1705" becomes "5:05" with the PM marker.
    val h12 = (h % 12).let { if (it == 0) 12 else it }
    return "$h12:${t.drop(2)} ${getString(if (h < 12) R.string.time_am else R.string.time_pm)}"
}

/** "Monday @ 5:12 PM" (or just the day when untimed). */
fun Context.slotLabel(dayName: String?, dayNumber: Int, time: String?): String {
    // Falls back to the number, e.g. "#3", when there is no name.
    val day = dayName ?: "#$dayNumber"
    return if (!time.isNullOrEmpty()) "$day @ ${timeLabel(time)}" else day
}

/** Quarter-hour HHMM choices with labels; a current time not in the list is put first. */
fun Context.timeChoices(current: String?): List<Pair<String, String>> {
    val values = (0..23).flatMap { h -> listOf(0, 15, 30, 45).map { m -> "%02d%02d".format(h, m) } }
    // An off-grid time such as "0710" is put before the 96 quarter-hour values. Unparseable or
    // on-grid values add nothing.
    val extra = Parse.normalizeTime(current)?.takeIf { it !in values }
    return (listOfNotNull(extra) + values).map { it to timeLabel(it) }
}

/** Trimmed text of an input. */
val TextInputEditText.value: String
    get() = text.toString().trim()
