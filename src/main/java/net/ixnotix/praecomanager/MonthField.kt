/*
 * Combines a month dropdown and a year text field into one YearMonth.
 */
package net.ixnotix.praecomanager

import com.google.android.material.textfield.TextInputEditText
import java.time.YearMonth

/** The month dropdown plus the year field. */
class MonthField(
    val month: Choice<Int>,
    val year: TextInputEditText,
) {
    /** The month described, or null while the year is missing or absurd. */
    val value: YearMonth?
        get() {
            // A year that isn't a number, or falls outside 1970..2100 (such as "19"), yields null.
            val y = year.value.toIntOrNull()?.takeIf { it in 1970..2100 } ?: return null
            return YearMonth.of(y, month.value)
        }
}
