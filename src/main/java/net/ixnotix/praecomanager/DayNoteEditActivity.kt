/*
 * Edits an existing lector availability note or creates a new one. begin loads the pickable
 * lectors in the background. It then builds the lector picker, the note text and the date range
 * from the note and date carried in the intent. An existing note also gets a delete action that
 * posts note_delete. save checks the required fields, then posts note_save to the lectors path,
 * adding note_id only when editing.
 */
package net.ixnotix.praecomanager

import android.content.Context
import android.content.Intent
import com.google.android.material.textfield.TextInputEditText
import java.time.LocalDate

/** A lector's availability note covering the day it is opened from; saved like the lector editor's notes. */
class DayNoteEditActivity : FormActivity() {
    /**
     * This is read from the intent on each access, and null means a new note, which also selects
     * the add title.
     */
    private val note: DayNote? get() = intent.dayNote().second

    private lateinit var lector: PickerField
    private lateinit var text: TextInputEditText
    private lateinit var start: DateField
    private lateinit var end: DateField

    override val screenTitle get() = getString(if (note != null) R.string.edit_lector_note else R.string.add_lector_note)
    override val deleteConfirmText = R.string.lector_note_delete_confirm

    override fun begin() {
        work({ Repository.pickableLectors().value }) { lectors ->
            val (date, n) = intent.dayNote()
            lector = form.picker(getString(R.string.lector),
                lectorOptions(lectors, n?.lectorId, n?.lectorName), n?.lectorId)
            text = form.multiline(getString(R.string.note), n?.note.orEmpty())
            // A new note covers just this day.
            start = form.date(getString(R.string.range_start), n?.start ?: date.toString())
            // The end date is optional: a new note's end starts on the opened day, while an
            // existing note keeps its stored end.
            end = form.date(getString(R.string.range_end), if (n == null) date.toString() else n.end, optional = true)
            if (n != null) onDelete = {
                work({ Api.postForm(PATH, listOf("action" to "note_delete", "note_id" to n.id.toString())) }) { saved(R.string.deleted) }
            }
            ready()
        }
    }

    override fun save() {
        val error = when {
            lector.id == null -> R.string.err_need_lector
            text.value.isEmpty() -> R.string.err_need_note
            start.value.isEmpty() -> R.string.err_need_start
            else -> null
        }
        if (error != null) { showStatus(getString(error), true); return }
        // end_date is sent even when the optional end box was left empty.
        val params = mutableListOf("action" to "note_save", "lector_id" to lector.id.toString(),
            "note" to text.value, "start_date" to start.value, "end_date" to end.value)
        note?.let { params.add("note_id" to it.id.toString()) }
        work({ Api.postForm(PATH, params) }) { saved() }
    }

    companion object {
        private const val PATH = Config.LECTORS_PATH
        fun intent(context: Context, date: LocalDate, note: DayNote?): Intent =
            Intent(context, DayNoteEditActivity::class.java).withDayNote(date, note)
    }
}
