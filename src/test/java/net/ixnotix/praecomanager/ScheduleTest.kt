/*
 * Compares the main screen's month grid and one-day view with the calendar API. Every cell's
 * number, today marker, shift mark and liturgical tint must match the server's day list. Tests
 * sign in, and may first add a shift or event through the editor endpoint. The activity is opened
 * only after that, so its first load already includes the additions.
 */
package net.ixnotix.praecomanager

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * A narrow but very tall screen fits the whole grid and the day list without scrolling.
 */
@Config(qualifiers = "w400dp-h2000dp")
class ScheduleTest : AppTest() {
    /**
     * Expected background tint for each liturgical color_class in the day data.
     */
    private val soft = mapOf("Green" to "#E8F5E9", "White" to "#FFFDF5", "Violet" to "#F3E5F5", "Red" to "#FFEBEE", "Rose" to "#FCE4EC")
    private val editor = "/endpoints/ui/cal/editor.php?op="

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.cell(i: Int) = findViewById<ViewGroup>(R.id.calendar_grid).getChildAt(i)

    /** Waits until the grid shows [m] as the server has it: numbers, marks, liturgical tints and today. */
    private fun MainActivity.awaitGrid(m: YearMonth) {
        val days = calendar(m).list("days")
        val label = m.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))
        // The grid must hold one cell per server day, padding days included, before any cell is
        // compared.
        assertEquals(findViewById<ViewGroup>(R.id.calendar_grid).childCount, days.size)
        waitFor("grid of $m") {
            findViewById<TextView>(R.id.month_label).text.toString() == label && days.indices.all { i ->
                val d = days[i]
                // For each cell, the day number, the marker on today's number only, the shift mark
                // and the tint must all match: the mark is ○ when any shift is open, ● when all
                // are filled, and blank with no shifts.
                val shifts = d.list("masses").flatMap { it.list("shifts") }
                val c = cell(i)
                val num = c.findViewById<TextView>(R.id.cell_num)
                num.text.toString() == "${LocalDate.parse(d.getString("date")).dayOfMonth}" &&
                    (num.background != null) == (d.getString("date") == "${LocalDate.now()}") &&
                    c.findViewById<TextView>(R.id.cell_mark).text.toString() ==
                    (if (shifts.any { it.isNull("lector") }) "○" else if (shifts.isNotEmpty()) "●" else "") &&
                    (c.background as GradientDrawable).color!!.defaultColor == Color.parseColor(soft[d.getString("color_class")])
            }
        }
    }

    @Test
    fun browseMonthCalendar() {
        signIn()
        val now = YearMonth.now()
        val mass = calendar(now).list("days")
            .first { it.getJSONArray("masses").length() > 0 }.getJSONArray("masses").getJSONObject(0)
        // Adds a shift at the month's first mass, so that at least one cell carries a mark.
        Api.call(editor + "shift.create", JSONObject().put("day_date", mass.getString("day_date"))
            .put("time", mass.getString("time")).put("position", 3).put("mass", mass.getInt("id")))
        val a = open()
        a.awaitGrid(now)
        waitFor { a.texts().any { it.startsWith("Today · ") } }
        a.findViewById<View>(R.id.next_month).performClick()
        a.awaitGrid(now.plusMonths(1))
        a.findViewById<View>(R.id.prev_month).performClick()
        // Two steps back from next month reach the month before the current one.
        a.findViewById<View>(R.id.prev_month).performClick()
        a.awaitGrid(now.minusMonths(1))
        a.cell(1).performClick()
        // Tapping cell 1 shows its day, which has nothing scheduled.
        waitFor { a.texts().contains("Nothing scheduled.") }
    }

    @Test
    fun oneDaySchedule() {
        // A Saturday 20 to 26 days ahead, so it always falls in this month or the next.
        val d = LocalDate.now().plusDays(20).with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY))
        signIn()
        Api.call(editor + "event.create", JSONObject().put("day_date", "$d").put("description", "Parish picnic").put("time", "12:00"))
        Api.call(editor + "shift.create", JSONObject().put("day_date", "$d").put("time", "0900").put("position", 3))
        val a = open()
        var m = YearMonth.now()
        // Steps the grid forward when that Saturday lies in the next month.
        if (YearMonth.from(d) != m) { a.findViewById<View>(R.id.next_month).performClick(); m = m.plusMonths(1) }
        a.awaitGrid(m)
        val first = m.atDay(1)
        // The grid starts on Sunday: % 7 turns ISO Monday=1 through Sunday=7 into Sunday=0, so for
        // a month starting on Wednesday (3), day 10 is cell 3 + 9 = 12.
        a.cell((first.dayOfWeek.value % 7) + d.dayOfMonth - 1).performClick()
        waitFor { a.texts().contains("Manager notes") }
        val t = a.texts()
        assertTrue(t.contains(d.format(DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.ENGLISH))))
        // Everything after the Add note action is the day's content.
        val rows = t.drop(t.indexOf("Add note") + 1)
        assertTrue(rows[0], rows[0].startsWith("Vigil Mass Lect. "))
        // The 0900 shift shows as 9:00 AM with no lector, and position 3 is labelled
        // Intercessions.
        assertEquals(listOf("5:00 PM – First Reading", "Clara Cole", "Other shifts", "9:00 AM – Intercessions", "Unassigned",
            "Events", "Parish picnic", "12:00 PM", "Manager notes", "Clara Cole", "Away on holiday"), rows.subList(1, 12))
    }
}
