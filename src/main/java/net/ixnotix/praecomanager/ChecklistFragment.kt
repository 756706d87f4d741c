/*
 * Shows one checklist's items as rows and lets the user toggle, add, rename, reorder and delete
 * them, plus bulk actions from the screen menu. loadRows fetches the checklist by id, keeps it in
 * current, and rowsFor turns it into a title row, an optional empty message and one check row per
 * item. Most edits post an action name and ids to the same organize path inside act. Toggles
 * instead update current locally first and reload only if the write fails. Actions that may change
 * data set RESULT_OK on the host activity, and item menus and sorting read current, so they work
 * on the latest loaded or toggled list.
 */
package net.ixnotix.praecomanager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/** Checklist detail screen — toggle items done, reorder/rename/delete items. */
class ChecklistFragment : RowListFragment(), ScreenMenu {

    companion object {
        /**
         * Stores the checklist id under "id", the same key checklistId reads back from the
         * arguments.
         */
        fun intent(context: Context, c: ChecklistSummary): Intent = HostActivity.intent(
            context, c.title, ChecklistFragment::class.java,
            Bundle().apply { putInt("id", c.id) },
        )
    }

    /**
     * Read from the arguments on each access, so it throws if the fragment was created without
     * them.
     */
    private val checklistId: Int get() = requireArguments().getInt("id")
    /**
     * The query already carries "?tab=checklists", so every other request appends its parameters
     * with "&".
     */
    private val path = "${Config.ORGANIZE_PATH}?tab=checklists"

    override val onAdd: () -> Unit = { addItem() }

    // Remember the loaded items so toggles can be applied optimistically
    // without a full reload.
    @Volatile
    private var current: Checklist? = null

    override fun onCreateScreenMenu(menu: Menu, inflater: MenuInflater) =
        inflater.inflate(R.menu.checklist_menu, menu)

    /**
     * Returns false only for unknown ids so other menu handlers can take them; every handled id
     * returns true.
     */
    override fun onScreenMenuItem(itemId: Int): Boolean {
        val ctx = requireContext()
        val id = checklistId
        // Any of these actions may change the checklist, so the parent screen
        // reloads on return.
        requireActivity().setResult(Activity.RESULT_OK)
        when (itemId) {
            // Does nothing until a load has filled current.
            R.id.action_edit -> current?.let { checklistDialog(it) { act(it) } }

            R.id.action_add_active -> AlertDialog.Builder(ctx)
                .setMessage(R.string.add_active_lectors_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.add) { _, _ ->
                    act { Api.call(path, JSONObject().put("action", "add_active_lectors").put("id", id)) }
                }
                .show()

            // sortedBy is stable, so names equal after lowercasing keep their current order:
            // "beta", "Alpha", "alpha" becomes "Alpha", "alpha", "beta". Locale.ROOT keeps the
            // case mapping the same on every device locale.
            R.id.action_sort_items -> AlertDialog.Builder(ctx)
                .setMessage(R.string.sort_items_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.sort_az) { _, _ ->
                    // Sort client-side by lowercased name, then save the new order.
                    val sorted = (current?.items ?: emptyList())
                        .sortedBy { it.name.lowercase(Locale.ROOT) }
                        .map { it.id }
                    act { reorder(sorted) }
                }
                .show()

            // Downloads the PDF in the background and opens it on success; a session expiry goes
            // to sessionExpired only while the fragment is still attached.
            R.id.action_print -> {
                Toast.makeText(ctx, R.string.downloading, Toast.LENGTH_SHORT).show()
                Background.run({
                    Api.download("$path&id=$id&pdf=1", "Checklist_$id.pdf")
                }) { result ->
                    result.getOrNull()?.let { openDownload(ctx, it) }
                    result.exceptionOrNull()?.let {
                        if (it is SessionExpiredException) activity?.let { a -> sessionExpired(a) }
                        else Toast.makeText(ctx, errorText(ctx, it), Toast.LENGTH_LONG).show()
                    }
                }
            }

            R.id.action_delete -> AlertDialog.Builder(ctx)
                .setMessage(R.string.delete_checklist_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete) { _, _ ->
                    val activity = requireActivity()
                    Background.run({
                        Api.call(path, JSONObject().put("action", "delete").put("id", id))
                    }) { result ->
                        if (result.isSuccess) activity.finish() // checklist deleted: close the screen
                        result.exceptionOrNull()?.let {
                            if (it is SessionExpiredException) sessionExpired(activity)
                            else Toast.makeText(activity, errorText(activity, it), Toast.LENGTH_LONG).show()
                        }
                    }
                }
                .show()

            else -> return false
        }
        return true
    }

    /**
     * Sends the complete ordered list of item ids; it is called inside act, so the server round
     * trip happens there.
     */
    private fun reorder(orderedItemIds: List<Int>) {
        Api.call(
            path,
            JSONObject()
                .put("action", "reorder_items")
                .put("id", checklistId)
                .put("ids", JSONArray(orderedItemIds)),
        )
    }

    /**
     * force is not used here; every load fetches the checklist again, and storing it in current is
     * what toggles, item menus and sorting rely on.
     */
    override fun loadRows(force: Boolean): List<Row> {
        val checklist = Parse.checklist(Api.get("$path&id=$checklistId"))
        current = checklist
        return rowsFor(checklist)
    }

    /**
     * With three items of which one is checked, the subtitle shows the date followed by progress
     * formatted with 1 and 3; an empty checklist gets the title plus the no_items message.
     */
    private fun rowsFor(c: Checklist): List<Row> = buildList {
        val done = c.items.count { it.checked }
        add(Row.Title(c.title, "${c.date} · ${getString(R.string.checklist_progress, done, c.items.size)}"))
        if (c.items.isEmpty()) add(Row.Message(getString(R.string.no_items)))
        c.items.forEach { item ->
            val edit: () -> Unit = { itemMenu(item) }
            add(Row.Check(item.name, item.checked, { checked -> setChecked(item, checked) }, edit))
        }
    }

    /**
     * Optimistic toggle: update the UI immediately (master/other screens are
     * marked stale), write to the server in the background, and full-reload
     * only if the write failed.
     */
    private fun setChecked(item: ChecklistItem, checked: Boolean) {
        // A toggle before the first load is ignored.
        val old = current ?: return
        // Only the item with the matching id is copied with the new state; all others are kept as
        // they are.
        val updated = old.copy(items = old.items.map { if (it.id == item.id) it.copy(checked = checked) else it })
        current = updated
        // Posting to the list queues the re-render on the view's message queue.
        list.post { show(rowsFor(updated)) }
        requireActivity().setResult(Activity.RESULT_OK)
        val ctx = requireContext()
        Background.run({
            Api.call(path, JSONObject().put("action", "set_item_checked").put("id", item.id).put("checked", checked))
        }) { result ->
            result.exceptionOrNull()?.let {
                // If the fragment has no activity any more, return@let skips the session handling.
                if (it is SessionExpiredException) sessionExpired(activity ?: return@let)
                else {
                    Toast.makeText(ctx, errorText(ctx, it), Toast.LENGTH_LONG).show()
                    // The reload runs only while the view exists, and replaces the optimistic
                    // state with the server's.
                    if (view != null) reload(true)
                }
            }
        }
    }

    private fun itemMenu(item: ChecklistItem) {
        val ctx = requireContext()
        val items = current?.items ?: emptyList()
        // idx is -1 when the item is not in current, which leaves only rename and delete.
        val idx = items.indexOfFirst { it.id == item.id }
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        actions += getString(R.string.rename) to { renameItem(item) }
        // With four items, idx 0 offers only move down and idx 3 only move up.
        if (idx > 0) actions += getString(R.string.move_up) to { moveItem(items, idx, idx - 1) }
        if (idx in 0 until items.size - 1) {
            actions += getString(R.string.move_down) to { moveItem(items, idx, idx + 1) }
        }
        actions += getString(R.string.delete) to {
            act { Api.call(path, JSONObject().put("action", "delete_item").put("id", item.id)) }
        }

        AlertDialog.Builder(ctx)
            .setTitle(item.name)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }

    private fun moveItem(items: List<ChecklistItem>, from: Int, to: Int) {
        // Example: ids [10, 20, 30] moving from 0 to 1: removeAt gives [20, 30], then add at 1
        // gives [20, 10, 30].
        val order = items.map { it.id }.toMutableList().apply { add(to, removeAt(from)) }
        act { reorder(order) }
    }

    private fun renameItem(item: ChecklistItem) {
        val ctx = requireContext()
        val input = EditText(ctx).apply { setText(item.name) }
        AlertDialog.Builder(ctx)
            .setTitle(R.string.rename)
            .setView(input)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save) { _, _ ->
                val name = input.text.toString().trim()
                // Empty or whitespace-only names are ignored.
                if (name.isNotEmpty()) act {
                    Api.call(path, JSONObject().put("action", "rename_item").put("id", item.id).put("name", name))
                }
            }
            .show()
    }

    private fun addItem() {
        val ctx = requireContext()
        val id = checklistId
        requireActivity().setResult(Activity.RESULT_OK)
        val input = EditText(ctx).apply { hint = getString(R.string.new_item_hint) }
        AlertDialog.Builder(ctx)
            .setTitle(R.string.add)
            .setView(input)
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton(R.string.pick_lector) { _, _ -> pickLector(id) }
            .setPositiveButton(R.string.add) { _, _ ->
                val name = input.text.toString().trim()
                if (name.isNotEmpty()) act {
                    Api.call(path, JSONObject().put("action", "add_item").put("id", id).put("name", name))
                }
            }
            .show()
    }

    /**
     * The parameter shadows the property; addItem read the id before showing the dialog.
     */
    private fun pickLector(checklistId: Int) {
        val ctx = requireContext()
        Background.run({ Parse.checklistLectors(Api.get("$path&lectors=1")) }) { result ->
            if (view == null) return@run
            result.onSuccess { lectors ->
                // Only lectors not already on this checklist, active ones first.
                val existing = (current?.items ?: emptyList()).mapNotNull { it.lectorId }.toSet()
                val activeGroup = getString(R.string.lectors_active)
                val inactiveGroup = getString(R.string.lectors_inactive)
                val options = lectors
                    .filter { it.id !in existing }
                    .sortedBy { it.active.not() }
                    .map { PickOption(it.id, it.label, if (it.active) activeGroup else inactiveGroup) }
                pickFrom(ctx, getString(R.string.pick_lector), options) { option ->
                    act { Api.call(path, JSONObject().put("action", "add_item").put("id", checklistId).put("lector_id", option.id)) }
                }
            }
            result.exceptionOrNull()?.let {
                // A session expiry hands the host activity to sessionExpired; any other error is
                // shown as a toast.
                if (it is SessionExpiredException) sessionExpired(requireActivity())
                else Toast.makeText(ctx, errorText(ctx, it), Toast.LENGTH_LONG).show()
            }
        }
    }
}
