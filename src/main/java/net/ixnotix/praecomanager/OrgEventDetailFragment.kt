/*
 * Shows one organizer event as a list of rows and lets the user link notes, upload files, edit it
 * or delete it. loadRows fetches the event by its `id` argument and builds rows from it: a title,
 * an optional body, the action buttons, and sections for linked notes and linked documents. The
 * screen menu sends edit to an editor, and sends delete through a confirmation dialog and a
 * background API call. The file picker is a field because AndroidX requires
 * `registerForActivityResult` to be called before the fragment is created.
 */
package net.ixnotix.praecomanager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

/**
 * One organizer calendar entry (`id` argument): its date/time, full body,
 * and the notes and documents linked to it.
 */
class OrgEventDetailFragment : RowListFragment(), ScreenMenu {

    /**
     * Read from the arguments on each access. `requireArguments` throws if the fragment has no
     * bundle, and a missing "id" reads as 0.
     */
    private val eventId: Int get() = requireArguments().getInt("id")

    override fun loadRows(force: Boolean): List<Row> {
        // Appends the id as a query parameter to the events tab URL.
        val event = Parse.orgEvent(Api.get("$EVENTS_URL&id=$eventId"))
        val ctx = requireContext()
        val rows = mutableListOf<Row>()

        // Joins date and time with " · " after dropping nulls, so a date alone shows with no
        // separator and an event with neither gets an empty subtitle.
        rows += Row.Title(
            title = event.title,
            subtitle = listOfNotNull(
                event.date,
                event.time?.let { timeLabel(ctx, it) },
            ).joinToString(" · "),
        )
        if (event.body.isNotEmpty()) rows += Row.Rich(event.body)

        // Actions to attach a new note or uploaded files to this event.
        rows += Row.Buttons(
            listOf(
                Action(
                    getString(R.string.add_linked_note),
                    { openEditor(NoteEditActivity.intent(ctx, 0, eventId)) },
                ),
                Action(
                    getString(R.string.upload_linked),
                    { picker.launch(arrayOf("*/*")) },
                ),
            )
        )

        // Linked notes under their own heading; each opens in the note editor.
        if (event.notes.isNotEmpty()) {
            rows += Row.SectionHead(getString(R.string.linked_notes))
            // Each card passes the note's own id with the event id, while the add button above
            // passes 0 as the note id.
            event.notes.forEach { note ->
                rows += Row.Card(
                    title = note.title,
                    subtitle = previewOf(note.body).takeIf { it.isNotEmpty() },
                    onClick = {
                        openEditor(NoteEditActivity.intent(ctx, note.id, eventId))
                    },
                )
            }
        }

        if (event.documents.isNotEmpty()) {
            rows += Row.SectionHead(getString(R.string.linked_documents))
            // The subtitle keeps at most the first ten characters of `createdAt` and drops empty
            // parts before joining.
            event.documents.forEach { doc ->
                rows += Row.Card(
                    title = doc.name,
                    subtitle = listOf(sizeLabel(ctx, doc.size), doc.createdAt.take(10))
                        .filter { it.isNotEmpty() }.joinToString(" · "),
                    onClick = {
                        documentActions(doc, emptyList(),
                            { act(it) },
                            { openDocument(doc) })
                    },
                )
            }
        }
        return rows
    }

    override fun onCreateScreenMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.org_event_menu, menu)
    }

    override fun onScreenMenuItem(itemId: Int): Boolean {
        // Returns true for handled items and false otherwise, so other menu handlers can still act
        // on unknown ids.
        when (itemId) {
            R.id.action_edit -> {
                openEditor(OrgEventEditActivity.intent(requireContext(), eventId))
            }
            R.id.action_delete -> {
                AlertDialog.Builder(requireContext())
                    .setMessage(R.string.delete_event_confirm)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.delete) { _, _ ->
                        val host = requireActivity()
                        // The activity and id are captured before the background call, so the
                        // result callback doesn't read fragment arguments after the work finishes.
                        val id = eventId
                        Background.run(
                            { Api.call(EVENTS_URL, JSONObject().put("action", "delete").put("id", id)) },
                            { r ->
                                r.onSuccess {
                                    // Marks the result OK so the launching screen can tell
                                    // something changed, then closes this screen.
                                    host.setResult(Activity.RESULT_OK)
                                    host.finish()
                                }
                                // An expired session is routed to `sessionExpired`, and any other
                                // error is shown as a long toast.
                                r.onFailure { e ->
                                    if (e is SessionExpiredException) sessionExpired(host)
                                    else Toast.makeText(host, errorText(host, e), Toast.LENGTH_LONG).show()
                                }
                            },
                        )
                    }
                    .show()
            }
            else -> return false
        }
        return true
    }

    /** Picks files to upload and link to this event. */
    private val picker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@registerForActivityResult
        val ctx = requireContext()
        // Context and id are captured up front for use inside the `act` block.
        val id = eventId
        Toast.makeText(ctx, R.string.uploading, Toast.LENGTH_SHORT).show()
        // Sends `event_id` as an extra field with the upload, which links the files to this event.
        act { uploadDocuments(ctx, uris, listOf("event_id" to id.toString())) }
        // Tell the host activity that something changed.
        requireActivity().setResult(Activity.RESULT_OK)
    }

    companion object {
        private const val EVENTS_URL = "${Config.ORGANIZE_PATH}?tab=events"

        /**
         * Opens this fragment inside `HostActivity` under the event's title, putting the id where
         * `eventId` reads it.
         */
        fun intent(context: Context, event: OrgEvent): Intent =
            HostActivity.intent(
                context,
                event.title,
                OrgEventDetailFragment::class.java,
                Bundle().apply { putInt("id", event.id) },
            )
    }
}
