/*
 * Shows an organisation's document categories as cards and lets the user add, edit or delete them
 * through the CATEGORIES endpoint. loadRows fetches and parses the list, and each card's actions
 * capture that same list so delete can offer the other categories as move targets. edit builds a
 * two-field form in a dialog and posts a save action. delete first posts a bare delete and, only
 * when the reply sets needs_move, asks where the documents go and sends the delete again with
 * move_to. Both paths set the host activity's result to RESULT_OK.
 */
package net.ixnotix.praecomanager

import android.app.Activity
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

class CategoriesFragment : RowListFragment() {

    override val onAdd: () -> Unit = { edit(null) }

    override fun loadRows(force: Boolean): List<Row> {
        val list = Parse.orgCategories(Api.get(CATEGORIES))
        // An empty list yields one message row instead of cards.
        if (list.isEmpty()) return listOf(Row.Message(getString(R.string.no_categories)))
        return list.map { c ->
            Row.Card(
                title = c.name,
                subtitle = getString(R.string.sort_line, c.sort),
                actions = listOf(
                    Action(getString(R.string.edit)) { edit(c) },
                    Action(getString(R.string.delete)) { delete(c, list) },
                ),
            )
        }
    }

    private fun edit(c: OrgCategory?) {
        val ctx = requireContext()
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val f = Form(ctx, body)
        body.setPadding(f.dp(20), f.dp(8), f.dp(20), 0)
        val name = f.input(getString(R.string.name), c?.name ?: "")
        // A new category starts with sort "0".
        val sort = f.number(getString(R.string.sort), c?.sort?.toString() ?: "0")
        AlertDialog.Builder(ctx)
            .setTitle(if (c == null) R.string.add else R.string.edit)
            .setView(body)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save) { _, _ ->
                if (name.value.isEmpty()) {
                    Toast.makeText(ctx, R.string.err_required, Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                act {
                    Api.call(
                        CATEGORIES,
                        JSONObject()
                            .put("action", "save")
                            .put("id", c?.id ?: 0)
                            .put("name", name.value)
                            .put("sort", sort.value.toIntOrNull() ?: 0),
                    )
                }
                requireActivity().setResult(Activity.RESULT_OK)
            }
            .show()
    }

    /** A non-empty category needs a destination: the server reports the docs inside
     *  it and a confirm call re-sends the action with the chosen move target. */
    private fun delete(c: OrgCategory, all: List<OrgCategory>) {
        val ctx = requireContext()
        // This runs before any server call, so the result stays OK even if the user cancels the
        // move dialog.
        requireActivity().setResult(Activity.RESULT_OK)

        // moveTo is JSONObject.NULL for uncategorized, or another category's id.
        fun doDelete(moveTo: Any) = act {
            Api.call(
                CATEGORIES,
                JSONObject()
                    .put("action", "delete")
                    .put("id", c.id)
                    .put("move_to", moveTo),
            )
        }

        Background.run(
            { Api.call(CATEGORIES, JSONObject().put("action", "delete").put("id", c.id)) },
        ) { result ->
            if (view == null) return@run
            result.onSuccess { resp ->
                if (!resp.optBoolean("needs_move")) {
                    changed()
                } else {
                    // Option 0 is "uncategorized", so pick which maps to others[which - 1]. For
                    // example, deleting B from A(1), B(2), C(3) gives [uncategorized, A, C], and
                    // tapping 2 sends move_to 3.
                    val others = all.filter { it.id != c.id }
                    val options = (listOf(getString(R.string.uncategorized)) + others.map { it.name })
                        .toTypedArray()
                    AlertDialog.Builder(ctx)
                        .setTitle(getString(R.string.docs_in_category, resp.optInt("doc_count")))
                        .setItems(options) { _, which ->
                            doDelete(if (which == 0) JSONObject.NULL else others[which - 1].id)
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                }
            }
            result.onFailure {
                // An expired session goes to sessionExpired instead of an error toast.
                if (it is SessionExpiredException) sessionExpired(requireActivity())
                else Toast.makeText(ctx, errorText(ctx, it), Toast.LENGTH_LONG).show()
            }
        }
    }

    private companion object {
        const val CATEGORIES = "${Config.ORGANIZE_PATH}?tab=document_categories"
    }
}
