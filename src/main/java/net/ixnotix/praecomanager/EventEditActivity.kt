/*
 * Shows a form for adding or editing one calendar event, prefilled from the extras that the
 * companion intent() builder sets, and posts the result to the editor endpoint. begin first
 * fetches the colour options through work, then builds the fields and, for an existing event, a
 * delete action. save reads those same lateinit fields, so it relies on begin having run. An id
 * above zero selects update and delete; otherwise a new event is created.
 */
package net.ixnotix.praecomanager

import android.content.Context
import android.content.Intent
import com.google.android.material.textfield.TextInputEditText
import java.time.LocalDate
import org.json.JSONObject

/** Creates or edits a calendar event with an optional colour. */
class EventEditActivity : FormActivity() {

    /**
     * A missing id extra reads as 0, which every check below treats as a new event.
     */
    val id get() = intent.getIntExtra("id", 0)
    override val screenTitle get() = getString(if (id > 0) R.string.edit_event else R.string.add_event)

    private lateinit var date: DateField
    private lateinit var time: TimeField
    private lateinit var description: TextInputEditText
    private lateinit var color: Choice<Int?>
    override val deleteConfirmText = R.string.event_delete_confirm

    override fun begin() = work({ Repository.colorChoices().value }) { colors ->
        date = form.date(getString(R.string.date), intent.getStringExtra("date"))
        // "HH:mm[:ss]" -> "HHmm"; midnight means no time was set
        val raw = intent.getStringExtra("time")?.take(5)?.replace(":", "")?.takeUnless { it == "0000" }
        // For example a stored "14:30:00" becomes "1430" here, while "00:00:00" becomes null, so
        // the field starts empty.
        time = form.time(getString(R.string.time_optional), raw, true)
        description = form.multiline(getString(R.string.description), intent.getStringExtra("note") ?: "")
        color = form.choice(
            getString(R.string.color_optional),
            buildList {
                // The null key comes first so that having no own colour is a selectable entry,
                // followed by the server colours keyed by id.
                add(null to getString(R.string.match_day_color))
                colors.forEach { add(it.id to it.name) }
            },
            intent.intOrNull("color")
        )
        if (id > 0) onDelete = {
            work({ Api.call("${Config.EDITOR_PATH}?op=event.delete", JSONObject().put("id", id)) }) {
                saved(R.string.deleted)
            }
        }
        ready()
    }

    override fun save() {
        if (date.value.isEmpty()) { showStatus(getString(R.string.err_date), true); return }
        val desc = description.value
        if (desc.isEmpty()) { showStatus(getString(R.string.err_description), true); return }
        val raw = time.value
        // Time is sent back as "HH:mm", so "1430" becomes "14:30", and an empty field stays an
        // empty string; JSONObject.NULL keeps the color key present, because put with a plain null
        // would remove it.
        val body = JSONObject()
            .put("day_date", date.value)
            .put("description", desc)
            .put("time", if (raw.isEmpty()) "" else "${raw.take(2)}:${raw.drop(2)}")
            .put("color", color.value ?: JSONObject.NULL)
        // The update call adds id to the same body, so it sends every create field plus the id.
        work({ if (id > 0) Api.call("${Config.EDITOR_PATH}?op=event.update", body.put("id", id))
            else Api.call("${Config.EDITOR_PATH}?op=event.create", body) }) {
            saved()
        }
    }

    companion object {
        fun intent(context: Context, date: LocalDate, event: CalEvent?): Intent =
            Intent(context, EventEditActivity::class.java).putExtra("date", date.toString()).apply {
                if (event != null) {
                    putExtra("id", event.id)
                    putExtra("time", event.timeIso)
                    putExtra("note", event.description)
                    event.colorId?.let { putExtra("color", it) }
                }
            }
    }
}
