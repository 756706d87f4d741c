package net.ixnotix.praecomanager

import android.content.Intent
import android.text.InputType
import android.widget.LinearLayout

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

// ========= Intent-Extras =============================
private const val EXTRA_ID = "id"

private const val EXTRA_DATE = "date"

private const val EXTRA_TIME = "time"

private const val EXTRA_LECTOR = "lector"

private const val EXTRA_LECTOR_NAME = "lector_name"

private const val EXTRA_END = "end"

private const val EXTRA_COLOR = "color"

private const val EXTRA_NOTE = "note"

private const val EXTRA_MONTH = "month"

private const val EXTRA_YEAR = "year"

private const val EXTRA_START = "start"
private const val EXTRA_MASS = "mass"
private const val EXTRA_POSITION = "position"


/**
 * Only the year extra is checked. A missing month then gives January, and a missing year gives the
 * current month.
 */
fun yearMonth(intent: Intent): YearMonth = with(intent) {
    if (hasExtra(EXTRA_YEAR)) YearMonth.of(getIntExtra(EXTRA_YEAR, 2000), getIntExtra(EXTRA_MONTH, 1))
    else YearMonth.now() }

/**
 * Writes both keys that yearMonth(intent) reads back.
 */
fun Intent.withMonth(ym: YearMonth): Intent =
    putExtra(EXTRA_YEAR, ym.year).putExtra(EXTRA_MONTH, ym.monthValue)

/**
 * The day a lector note is opened from and the note itself; no note means a new one.
 */
fun Intent.withDayNote(date: LocalDate, note: DayNote?): Intent = putExtra(EXTRA_DATE, date.toString()).apply {
    if (note != null) putExtra(EXTRA_ID, note.id).putExtra(EXTRA_LECTOR, note.lectorId)
        .putExtra(EXTRA_LECTOR_NAME, note.lectorName).putExtra(EXTRA_NOTE, note.note)
        .putExtra(EXTRA_START, note.start).putExtra(EXTRA_END, note.end)
}

/**
 * Reads back what withDayNote() wrote: the day, and the note or null.
 */
fun Intent.dayNote(): Pair<LocalDate, DayNote?> = LocalDate.parse(getStringExtra(EXTRA_DATE)) to
    (if (hasExtra(EXTRA_ID)) DayNote(getIntExtra(EXTRA_ID, 0), getIntExtra(EXTRA_LECTOR, 0),
        getStringExtra(EXTRA_LECTOR_NAME).orEmpty(), getStringExtra(EXTRA_NOTE).orEmpty(),
        getStringExtra(EXTRA_START), getStringExtra(EXTRA_END)) else null)

/**
 * Reads an Int extra; null when it is not set.
 */
fun Intent.intOrNull(key: String): Int? = if (hasExtra(key)) getIntExtra(key, 0) else null

/**
 * Monatsauswahl (lokalisierte Monatsnamen) plus numerische Jahreseingabe.
 */
fun Form.monthField(labelMonth: Int, labelYear: Int, start: YearMonth, parent: LinearLayout = root): MonthField {
    // The fixed year 2000 only serves to format each month's standalone name ("LLLL") in the app
    // locale. Example: 3 gives the localized name for March.
    val months = (1..12).map { value ->
        value to YearMonth.of(2000, value).format(DateTimeFormatter.ofPattern("LLLL", context.appLocale)).capitalized(
            context.appLocale)
    }

    // The choice starts on the month of start, with values 1 to 12.
    val month = choice(context.getString(labelMonth), months, start.monthValue, parent)
    // The year is free numeric text, so it may still be empty or out of range.
    val year = input(context.getString(labelYear), start.year.toString(), InputType.TYPE_CLASS_NUMBER, parent)
    return MonthField(month, year)
}
