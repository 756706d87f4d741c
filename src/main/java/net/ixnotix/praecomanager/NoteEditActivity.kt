/*
 * Creates or edits a note through the notes tab of the organize endpoint. An id of 0 means a new
 * note and shows an empty form; any other id first fetches and parses the note. build then creates
 * the title, sort and rich-text body inputs, adds a delete handler only for a positive id, and
 * calls ready. save checks the title, reads the body's HTML asynchronously and posts a save
 * action.
 */
package net.ixnotix.praecomanager

import android.content.Context
import android.content.Intent
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject

class NoteEditActivity : FormActivity() {
    internal val id get() = intent.getIntExtra("id", 0)
    /**
     * Null when the event extra is absent, so the payload sends JSON null for event_id rather than
     * 0.
     */
    private val eventId get() = if (intent.hasExtra(EXTRA_EVENT)) intent.getIntExtra(EXTRA_EVENT, 0) else null

    private lateinit var title: TextInputEditText
    private lateinit var sort: TextInputEditText
    private lateinit var body: RichEditor

    override val screenTitle get() = getString(if (id > 0) R.string.edit_note else R.string.new_note)
    override val deleteConfirmText = R.string.delete_note_confirm

    override fun begin() {
        if (id == 0) {
            build(null)
        } else {
            work({ Parse.orgNote(Api.get("${Config.ORGANIZE_PATH}?tab=notes&id=$id")) }) { build(it) }
        }
    }

    private fun build(note: OrgNote?) {
        title = form.input(getString(R.string.title_field), note?.title ?: "")
        sort = form.number(getString(R.string.sort), (note?.sort ?: 0).toString())
        body = form.rich(getString(R.string.body), note?.body ?: "")
        if (id > 0) onDelete = {
            work({
                Api.call(
                    "${Config.ORGANIZE_PATH}?tab=notes",
                    JSONObject().put("action", "delete").put("id", id),
                )
            }) { saved(R.string.deleted) }
        }
        ready()
    }

    override fun save() {
        val t = title.value
        if (t.isEmpty()) { showStatus(getString(R.string.err_title), true); return }
        // The payload is assembled inside this callback because the body HTML is only available
        // there; a sort value that is not an integer is sent as 0.
        body.read { html ->
            val payload = JSONObject()
                .put("action", "save").put("id", id)
                .put("title", title.value).put("sort", sort.value.toIntOrNull() ?: 0).put("body", html)
                .put("event_id", eventId ?: JSONObject.NULL)
            work({ Api.call("${Config.ORGANIZE_PATH}?tab=notes", payload) }) { saved() }
        }
    }

    companion object {
        private const val EXTRA_EVENT = "event"
        fun intent(context: Context, id: Int, eventId: Int?) =
            Intent(context, NoteEditActivity::class.java).putExtra("id", id).apply {
                if (eventId != null) putExtra(EXTRA_EVENT, eventId)
            }
    }
}
