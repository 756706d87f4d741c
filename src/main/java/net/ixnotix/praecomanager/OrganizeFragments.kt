/*
 * Builds the menus and dialogs for a library document and for checklists, fetches a document so it
 * can be opened, and uploads picked files to the documents tab. The menus and the checklist dialog
 * never call the API themselves. Each request they build is wrapped in a lambda and handed to the
 * caller's act, which decides how it runs and what follows. openDocument runs its download through
 * Background.run and handles the result in a callback.
 */
package net.ixnotix.praecomanager

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import java.time.LocalDate
import org.json.JSONObject

/** The action menu of a library document (tab=documents). */
fun RowListFragment.documentActions(
    doc: OrgDocument,
    categories: List<OrgCategory>,
    act: (() -> Unit) -> Unit,
    onOpen: () -> Unit,
) {
    val ctx = requireContext()
    // link is non-null only when the document has a public token, and that choice decides which
    // sharing entries appear.
    val link = doc.publicToken?.let { Api.baseUrl + "${Config.ORGANIZE_PATH}?public_token=" + it }
    // Each label is paired with its handler, so the index the dialog reports maps straight back to
    // the action; the order of the additions is the menu order.
    val items = mutableListOf<Pair<String, () -> Unit>>()

    items += getString(R.string.open_document) to onOpen

    if (link != null) {
        items += getString(R.string.copy_link) to {
            ctx.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(doc.name, link))
            Toast.makeText(ctx, R.string.link_copied, Toast.LENGTH_SHORT).show()
        }
        // Both sharing entries send the same toggle_public action; only the label tells the user
        // which way the state will flip.
        items += getString(R.string.make_private) to
            { act { Api.call("${Config.ORGANIZE_PATH}?tab=documents", JSONObject().put("action", "toggle_public").put("id", doc.id)) } }
    } else {
        items += getString(R.string.share_public) to
            { act { Api.call("${Config.ORGANIZE_PATH}?tab=documents", JSONObject().put("action", "toggle_public").put("id", doc.id)) } }
    }

    // The move entry is offered only when at least one category exists.
    if (categories.isNotEmpty()) {
        items += getString(R.string.move_category) to {
            // Position 0 is the uncategorized entry, which sends JSONObject.NULL. Any other
            // position is one past its category, so which = 2 selects categories[1].
            val names = (listOf(getString(R.string.uncategorized)) + categories.map { it.name }).toTypedArray()
            AlertDialog.Builder(ctx).setTitle(R.string.move_category)
                .setItems(names) { _, which ->
                    val catId: Any = if (which == 0) JSONObject.NULL else categories[which - 1].id
                    act { Api.call("${Config.ORGANIZE_PATH}?tab=documents", JSONObject().put("action", "set_category").put("id", doc.id).put("category_id", catId)) }
                }.show()
        }
    }
    items += getString(R.string.delete) to {
        // Delete asks for confirmation first; only the positive button calls act.
        AlertDialog.Builder(ctx).setMessage(R.string.delete_doc_confirm)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete) { _, _ -> act { Api.call("${Config.ORGANIZE_PATH}?tab=documents", JSONObject().put("action", "delete").put("id", doc.id)) } }.show()
    }

    AlertDialog.Builder(ctx).setTitle(doc.name)
        .setItems(items.map { it.first }.toTypedArray()) { _, which -> items[which].second() }
        .show()
}

/** Opens a document (downloads the file and opens it). */
fun Fragment.openDocument(doc: OrgDocument) {
    val ctx = requireContext()
    Toast.makeText(ctx, R.string.downloading, Toast.LENGTH_SHORT).show()
    Background.run(
        {
            Api.download("${Config.ORGANIZE_PATH}?tab=documents&id=${doc.id}&dl=1", doc.name)
        },
        { r ->
            r.onSuccess { openDownload(ctx, it) }
            r.onFailure {
                // An expired session is reported only while the fragment is still attached to an
                // activity; if it is not, nothing is shown.
                if (it is SessionExpiredException) activity?.let { a -> sessionExpired(a) }
                else Toast.makeText(ctx, errorText(ctx, it), Toast.LENGTH_LONG).show()
            }
        }
    )
}

/**
 * 30 × 1024 × 1024 = 31,457,280 bytes, the size cap passed to copyPicked.
 */
private const val MAX_DOCUMENT_BYTES = 30L * 1024 * 1024

/** Uploads the documents one by one; each temporary copy is deleted after its upload. */
fun uploadDocuments(context: Context, uris: List<Uri>, fields: List<Pair<String, String>>) {
    for (uri in uris) {
        // A null copy is reported as file_too_large and stops the loop, so the remaining uris are
        // skipped while earlier ones stay uploaded.
        val f = copyPicked(context, uri, MAX_DOCUMENT_BYTES) ?: throw ApiException("file_too_large")
        try {
            Api.upload(
                "${Config.ORGANIZE_PATH}?tab=documents", "file", f.name, f.mime, f.file, fields)
        } finally {
            // Deleting in finally removes the temporary copy even when the upload throws.
            f.file.delete()
        }
    }
}

/** Dialog to create or edit a checklist (tab=checklists). */
fun RowListFragment.checklistDialog(existing: Checklist?, act: (() -> Unit) -> Unit) {
    val ctx = requireContext()
    val wrap = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    val b = Form(ctx, wrap); wrap.setPadding(b.dp(20), b.dp(8), b.dp(20), 0)
    val title = b.input(getString(R.string.title_field), existing?.title ?: "")
    // A new checklist defaults to today, in LocalDate's yyyy-MM-dd text form.
    val date = b.date(getString(R.string.date), existing?.date ?: LocalDate.now().toString())
    AlertDialog.Builder(ctx)
        .setTitle(if (existing == null) R.string.new_checklist else R.string.edit)
        .setView(wrap)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.save) { _, _ ->
            if (title.value.isEmpty() || date.value.isEmpty()) {
                // Returning only ends the listener; the dialog still closes, so the entered values
                // are lost.
                Toast.makeText(ctx, R.string.err_required, Toast.LENGTH_LONG).show(); return@setPositiveButton
            }
            act {
                // When existing is null, id 0 is sent.
                Api.call("${Config.ORGANIZE_PATH}?tab=checklists",
                    JSONObject().put("action", "save").put("id", existing?.id ?: 0)
                        .put("title", title.value).put("checklist_date", date.value))
            }
        }.show()
}
