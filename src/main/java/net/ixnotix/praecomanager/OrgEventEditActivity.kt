/*
 * Shows a form for one organizational event and sends it to the organize endpoint. begin either
 * builds an empty form or first loads the event by ID and then builds from it. build fills the
 * lateinit fields and calls ready, so save can only run after build. save checks title and date,
 * then waits for the rich editor's HTML before posting all fields in one JSON call.
 */
package net.ixnotix.praecomanager

import android.content.Context
import android.content.Intent
import com.google.android.material.textfield.TextInputEditText
import java.time.LocalDate
import org.json.JSONObject

/** Editor for a single organizational event: title, date, optional time, description
 *  (rich-text). The ID passed in decides between updating and creating a new event. */
class OrgEventEditActivity : FormActivity() {

    override val screenTitle
        get() = getString(if (id > 0) R.string.edit_event else R.string.new_event)

    /**
     * Read from the intent on each access; a missing extra gives 0, the create case.
     */
    private val id get() = intent.getIntExtra("id", 0)

    private lateinit var title: TextInputEditText
    private lateinit var date: DateField
    private lateinit var time: TimeField
    private lateinit var body: RichEditor

    override fun begin() {
        if (id == 0) {
            build(null)
        } else {
            work({ Parse.orgEvent(Api.get("${Config.ORGANIZE_PATH}?tab=events&id=$id")) }) { build(it) }
        }
    }

    private fun build(ev: OrgEvent?) {
        title = form.input(getString(R.string.title_field), ev?.title.orEmpty())
        date = form.date(getString(R.string.date), ev?.date ?: LocalDate.now().toString())
        // A stored time like 14:30:00 is cut to its first five characters, 14:30, before it is
        // normalized.
        time = form.time(getString(R.string.time_optional), Parse.normalizeTime(ev?.time?.take(5)), true)
        body = form.rich(getString(R.string.description), ev?.body.orEmpty())
        ready()
    }

    override fun save() {
        if (title.value.isEmpty()) {
            showStatus(getString(R.string.err_title), true)
            return
        }
        if (date.value.isEmpty()) {
            showStatus(getString(R.string.err_date), true)
            return
        }
        // Read before the HTML callback runs. A value like 1430 is sent as 14:30, and an empty
        // time is sent as JSON null.
        val t = time.value
        body.read { html ->
            val p = JSONObject().put("action", "save").put("id", id).put("title", title.value).put("event_date", date.value)
                .put("event_time", if (t.isEmpty()) JSONObject.NULL else "${t.take(2)}:${t.drop(2)}").put("body", html)
            work({ Api.call("${Config.ORGANIZE_PATH}?tab=events", p) }) { saved() }
        }
    }

    companion object {
        /** "id" = 0 creates a new event, otherwise the event with that ID is edited. */
        fun intent(context: Context, id: Int) = Intent(context, OrgEventEditActivity::class.java).putExtra("id", id)
    }
}
