package net.ixnotix.praecomanager

import java.time.YearMonth

import org.json.JSONObject

/**
 * Parameter für einen Plan-Anhang eines Kalendermonats.
 */
class ScheduleAttachment(
    /** Variante des Anhangs. */
    val type: String,
    /** Kalendermonat des Plans. */
    val month: YearMonth,
    /** Entwurf oder endgültige Fassung. */
    val draft: Boolean
) {
    /**
     * JSON-Darstellung mit Typ, Monat, Jahr und Entwurfs-Kennzeichen.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("type", type)
        .put("month", month.monthValue)
        .put("year", month.year)
        .put("draft", draft)
}
