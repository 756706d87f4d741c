package net.ixnotix.praecomanager

import java.time.YearMonth

import org.json.JSONObject

/**
 * Parameters of a schedule attachment for one calendar month.
 */
class ScheduleAttachment(
    /** Kind of attachment. */
    val type: String,
    /** Calendar month of the schedule. */
    val month: YearMonth,
    /** Draft or final version. */
    val draft: Boolean
) {
    /**
     * JSON form with type, month, year and draft flag.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("type", type)
        .put("month", month.monthValue)
        .put("year", month.year)
        .put("draft", draft)
}
