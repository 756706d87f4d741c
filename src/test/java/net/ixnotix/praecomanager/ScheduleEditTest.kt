/*
 * Exercises the schedule's editor forms and tools from the main activity. Each test opens the
 * signed-in schedule tab, taps a row or a menu item, and builds the started form with next. It
 * then either saves, handing the result back through finish, or checks the refusal text. Changes
 * are checked twice: once in the reloaded row list, and once through the calendar or editor API.
 * The file-level helpers serve both ScheduleEditTest and ScheduleToolsTest.
 */
package net.ixnotix.praecomanager

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.LocalDate
import java.time.YearMonth

/** What the screen's row list shows, laid out tall enough for every row. */
private fun Activity.shown(): List<String> {
    // A RecyclerView only binds rows that fit, so laying it out 30000 pixels tall makes every row
    // exist before its texts are collected.
    val list = findViewById<RecyclerView>(R.id.list)
    list.layOut(1080, 30000)
    return list.texts()
}

private fun Activity.tap(text: String) {
    // Called first so the row is bound before it is searched for.
    shown()
    window.decorView.withText(text)!!.holder().performClick()
}

private fun Activity.choose(label: String, option: String) {
    val hint = window.decorView.withText(label)!!
    // The Spinner is taken as the view that follows the label in the same parent; a different
    // layout fails the cast.
    val spinner = (hint.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(hint) + 1) } as Spinner
    // Selects the entry equal to option; first throws if no entry matches.
    spinner.setSelection((0 until spinner.count).first { spinner.adapter.getItem(it) == option })
}

/** Picks [option] in the picker dialog the field [label] opens. */
private fun Activity.pick(label: String, option: String) {
    field(label).performClick()
    val list = dialog().window!!.decorView.all<ListView>().first()
    // Clicks the entry whose PickOption label equals option; the click closes nothing by itself,
    // and the form reacts through its item listener.
    list.performItemClick(null, (0 until list.count).first { (list.adapter.getItem(it) as? PickOption)?.label == option }, 0)
}

/**
 * The calendar's day list includes padding days from neighbouring months; in_month keeps only the
 * days of ym.
 */
private fun daysOf(ym: YearMonth): List<JSONObject> = calendar(ym).list("days").filter { it.getBoolean("in_month") }

/**
 * Flattens every shift of every mass in the month, for counting against the screens.
 */
private fun shiftsOf(ym: YearMonth) = daysOf(ym).flatMap { d -> d.list("masses").flatMap { it.list("shifts") } }

/** The schedule tab, signed in, with today's rows loaded. */
private fun AppTest.schedule(): Activity {
    signIn()
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The tab is ready once the add-note row appears in today's section.
    waitFor("schedule") { s(R.string.add_note) in main.shown() }
    return main
}

/** The screen [from] started last, built and loaded. */
private fun AppTest.next(from: Activity): Activity {
    val a = from.next()
    // A form is loaded once its progress view is not visible; a form without a progress view
    // counts as loaded, since null never equals VISIBLE.
    waitFor("screen") { a.findViewById<View>(R.id.progress)?.visibility != View.VISIBLE }
    return a
}

/** Taps save (or answers the delete dialog) on [form], hands its result to [main] and waits for [shows]. */
private fun AppTest.finish(form: Activity, main: Activity, shows: (List<String>) -> Boolean) {
    waitFor("form done") { form.isFinishing }
    // Robolectric does not deliver results between activities, so the form's result code is passed
    // to main by hand.
    shadowOf(main).receiveResult(form.intent, shadowOf(form).resultCode, null)
    waitFor("schedule updated") { shows(main.shown()) }
}

private fun AppTest.save(form: Activity, main: Activity, shows: (List<String>) -> Boolean) {
    form.findViewById<View>(R.id.save).performClick()
    finish(form, main, shows)
}

private fun AppTest.delete(form: Activity, main: Activity, gone: String) {
    shadowOf(form).clickMenuItem(R.id.action_delete)
    answer()
    finish(form, main) { gone !in it }
}

/**
 * True when the values appear as a consecutive run; for example, [a, b, c, d].has(b, c) is true
 * and has(b, d) is false.
 */
private fun <T> List<T>.has(vararg run: T) = windowed(run.size).contains(run.toList())

class ScheduleEditTest : AppTest() {
    @Test
    fun addEditDeleteShift() {
        val main = schedule()
        main.tap(s(R.string.add_shift))
        var form = next(main)
        form.pick(s(R.string.lector_optional), "Ben Baker")
        form.field(s(R.string.note_optional)).setText("Bring glasses")
        // The saved shift appears as three consecutive rows: time with position, then lector, then
        // note.
        save(form, main) { it.has("7:00 AM – First Reading", "Ben Baker", "Bring glasses") }
        main.tap("Bring glasses")
        form = next(main)
        form.choose(s(R.string.position), "Intercessions")
        form.pick(s(R.string.lector_optional), "Clara Cole")
        // Editing replaces the row rather than adding one, so the old time and position label must
        // be gone.
        save(form, main) { it.has("7:00 AM – Intercessions", "Clara Cole", "Bring glasses") && "7:00 AM – First Reading" !in it }
        main.tap("Bring glasses")
        delete(next(main), main, "Bring glasses")
        // Once deleted, the note no longer appears in the editor API's shifts for today.
        assertFalse(Api.get("/endpoints/ui/cal/editor.php?op=shifts&date=${LocalDate.now()}").contains("Bring glasses"))
    }

    @Test
    fun addEditDeleteEvent() {
        val main = schedule()
        main.tap(s(R.string.add_event))
        var form = next(main)
        form.field(s(R.string.description)).setText("Choir rehearsal")
        form.choose(s(R.string.color_optional), "Violet")
        save(form, main) { it.has(s(R.string.events_heading), "Choir rehearsal") }
        main.tap("Choir rehearsal")
        form = next(main)
        form.field(s(R.string.description)).setText("Choir practice")
        save(form, main) { "Choir practice" in it && "Choir rehearsal" !in it }
        val event = daysOf(YearMonth.now()).first { it["date"] == "${LocalDate.now()}" }.list("events").single()
        // The color reaches the server as a number: Violet is stored as 3.
        assertEquals("Choir practice" to 3, event["description"] to event["color"])
        main.tap("Choir practice")
        delete(next(main), main, "Choir practice")
    }

    @Test
    fun addEditDeleteDayNote() {
        val main = schedule()
        val today = LocalDate.now()
        main.tap(s(R.string.add_note))
        var form = next(main)
        form.pick(s(R.string.lector), "Ben Baker")
        form.field(s(R.string.note)).setText("Away this week")
        save(form, main) { it.has(s(R.string.manager_notes), "Ben Baker", "Away this week") }
        main.tap("Away this week")
        form = next(main)
        form.field(s(R.string.note)).setText("Away until Saturday")
        // Tapping the end field opens a DatePickerDialog, whose months count from 0, hence
        // monthValue - 1.
        form.field(s(R.string.range_end)).performClick()
        val end = today.plusDays(3)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(end.year, end.monthValue - 1, end.dayOfMonth) }
            .getButton(BUTTON_POSITIVE).performClick()
        // The field shows the picked date in ISO form once the dialog's listener has run.
        waitFor { form.field(s(R.string.range_end)).text.toString() == "$end" }
        // With an end date, the note shows a range from today to three days on, and the old text
        // is gone.
        save(form, main) { it.has("Ben Baker", "Away until Saturday", s(R.string.date_range, "$today", "$end")) && "Away this week" !in it }
        main.tap("Away until Saturday")
        delete(next(main), main, "Away until Saturday")
        assertFalse(Api.get("/endpoints/ui/cal/editor.php?op=lectors").contains("Away until"))
    }

    @Test
    fun formsRefuseMissingFields() {
        val main = schedule()
        main.tap(s(R.string.add_event))
        val event = next(main)
        // An empty description is refused on the form itself.
        event.findViewById<View>(R.id.save).performClick()
        assertEquals(s(R.string.err_description), event.status())
        main.tap(s(R.string.add_note))
        val note = next(main)
        // A note with text but no lector is refused as well.
        note.field(s(R.string.note)).setText("x")
        note.findViewById<View>(R.id.save).performClick()
        assertEquals(s(R.string.err_need_lector), note.status())
    }
}

class ScheduleToolsTest : AppTest() {
    @Test
    fun autofillDryRunThenRealRun() {
        val main = schedule()
        shadowOf(main).clickMenuItem(R.id.action_autofill)
        val form = next(main)
        val target = YearMonth.now().plusMonths(3)
        // The month spinner counts from 0, so monthValue - 1 selects the month three months ahead.
        form.window.decorView.all<Spinner>().first().setSelection(target.monthValue - 1)
        form.field(s(R.string.target_year)).setText("${target.year}")
        // With dry run ticked, save reports what it would create without writing, so the target
        // month must still have no shifts afterwards.
        form.window.decorView.withText(s(R.string.autofill_dry_run))!!.performClick()
        form.findViewById<View>(R.id.save).performClick()
        waitFor("dry run") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dry = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertEquals(0, shiftsOf(target).size)
        answer()
        // With dry run unticked, save asks for confirmation before running.
        form.window.decorView.withText(s(R.string.autofill_dry_run))!!.performClick()
        form.findViewById<View>(R.id.save).performClick()
        val confirm = dialog()
        answer(d = confirm)
        // Once the confirmation is replaced by the result dialog, the shifts exist on the server.
        waitFor("real run") { ShadowDialog.getLatestDialog() !== confirm }
        val n = shiftsOf(target).size
        assertTrue(n > 0)
        // Both reports give the same count n, and 0 as the second number; the dry report adds its
        // tag line on top.
        assertEquals(s(R.string.autofill_dry_tag) + "\n" + s(R.string.autofill_created, n, 0), dry)
        assertEquals(s(R.string.autofill_created, n, 0), dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        answer()
        // Any list passes, since only the result hand-off matters here.
        finish(form, main) { true }
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
    }

    private fun opened(form: Activity, type: String): String {
        form.findViewById<View>(R.id.save).performClick()
        lateinit var view: Intent
        // nextStartedActivity pops the queue, so the intent is kept once it appears.
        waitFor("viewer") { shadowOf(form).nextStartedActivity?.also { view = it } != null }
        assertEquals(Intent.ACTION_VIEW to type, view.action to view.type)
        // Reads the downloaded file as ISO-8859-1, which maps each byte to one char, so binary
        // headers compare as text.
        return File(form.cacheDir, "downloads/" + view.data!!.lastPathSegment).readText(Charsets.ISO_8859_1)
    }

    @Test
    fun exportPngAndDraftPdf() {
        val main = schedule()
        shadowOf(main).clickMenuItem(R.id.action_export)
        val form = next(main)
        form.choose(s(R.string.export_kind), s(R.string.export_png))
        // Checks the PNG file signature at the start of the download.
        assertTrue(opened(form, "image/png").startsWith("\u0089PNG"))
        form.choose(s(R.string.export_kind), s(R.string.export_pdf))
        form.window.decorView.withText(s(R.string.export_draft))!!.performClick()
        val pdf = opened(form, "application/pdf")
        // A PDF stores text as a string in parentheses, so the draft marker appears as (DRAFT).
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("(DRAFT)"))
    }

    @Test
    fun cardsForChosenLectors() {
        val main = schedule()
        shadowOf(main).clickMenuItem(R.id.action_cards)
        val form = next(main)
        val boxes = form.window.decorView.all<CheckBox>()
        assertTrue(boxes.size > 2)
        // Clicking a ticked box unticks it; that lector must then be missing from the PDF, while
        // another lector is still present.
        boxes.first { it.text.startsWith("Mr. Ben Baker") }.performClick()
        val pdf = opened(form, "application/pdf")
        assertTrue(pdf.contains("(Ms. Anna Admin)") && !pdf.contains("Ben Baker"))
        // Unticking every box leaves no lector, and save is then refused with a status message.
        boxes.filter { it.isChecked }.forEach { it.performClick() }
        form.findViewById<View>(R.id.save).performClick()
        assertEquals(s(R.string.cards_need_lector), form.status())
    }

    @Test
    fun shiftCountsPerLector() {
        val main = schedule()
        shadowOf(main).clickMenuItem(R.id.action_counts)
        val host = next(main)
        val shifts = shiftsOf(YearMonth.now())
        waitFor("counts") { host.shown().size > 3 }
        val rows = host.shown()
        // Open shifts are those with a null lector, and their count must match the server's month.
        assertTrue(rows.contains(s(R.string.open_shifts_count, shifts.count { it.isNull("lector") })))
        // The lector with id 2 must appear by name, followed directly by that lector's shift
        // count.
        assertTrue(rows.has("Ben Baker", "${shifts.count { it.optInt("lector") == 2 }}"))
    }

    @Test
    fun autofillRefusesBadYear() {
        val main = schedule()
        shadowOf(main).clickMenuItem(R.id.action_autofill)
        val form = next(main)
        // A two-digit year is refused with the month error, and no dialog opens.
        form.field(s(R.string.target_year)).setText("19")
        form.findViewById<View>(R.id.save).performClick()
        assertEquals(s(R.string.err_month), form.status())
        assertTrue(ShadowDialog.getLatestDialog() == null)
    }
}
