/*
 * Shows the rows of one options table as cards, keeping the last loaded rows and name lookups in
 * fields so the show-inactive menu toggle can rebuild the list without loading again. loadRows
 * fills those fields and calls buildRows, which filters by active state and maps each row to a
 * card; timeslot rows get their weekday, position and lector ids turned into names.
 */
package net.ixnotix.praecomanager

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import org.json.JSONObject

/**
 * Admin: rows of one editable options table, named by the `table` argument.
 * Rows render generically; timeslots get weekday + lector names resolved.
 * Edits open the row editor; the add action creates a new one.
 */
class OptionListFragment : RowListFragment(), ScreenMenu {
    /**
     * A missing argument gives an empty name, which matches no table-specific branch, so rows
     * render generically.
     */
    private val table: String get() = requireArguments().getString("table") ?: ""
    private var showInactive = false
    /**
     * Written by loadRows and read by buildRows, including on a menu toggle, which reuses this
     * list.
     */
    @Volatile private var rowsLoaded: List<OptionRow> = emptyList()
    @Volatile private var weekdayNames: Map<Int, String> = emptyMap()
    @Volatile private var lectorNames: Map<Int, String> = emptyMap()
    override val onAdd: () -> Unit = {
        openEditor(OptionEditActivity.intent(requireContext(), table, null))
    }

    override fun onCreateScreenMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.show_inactive_menu, menu)
        menu.findItem(R.id.action_show_inactive).isChecked = showInactive
    }

    override fun onScreenMenuItem(itemId: Int): Boolean {
        if (itemId != R.id.action_show_inactive) return false
        showInactive = !showInactive
        requireActivity().invalidateOptionsMenu()
        // Rebuilds from rowsLoaded only, so toggling never reloads data.
        show(buildRows())
        return true
    }

    override fun loadRows(force: Boolean): List<Row> {
        // The name maps are filled before the rows load, so buildRows finds them ready.
        if (table == "timeslots") {
            val l = Repository.lookups().value
            weekdayNames = l.weekdays.associate { it.id to it.name }
            lectorNames = Repository.pickableLectors().value.associate { it.id to it.name }
            Repository.options("position")
        }
        rowsLoaded = Repository.options(table, force).value
        return buildRows()
    }

    private fun buildRows(): List<Row> {
        // With showInactive false, a row with active=false is dropped.
        val rows = rowsLoaded.filter { showInactive || it.active }
        // An empty table and a table whose rows are all inactive both show this one message.
        if (rows.isEmpty()) return listOf(Row.Message(getString(R.string.nothing_here)))
        val positions = if (table == "timeslots") Repository.cachedPositionNames() else emptyMap()
        return rows.map { row ->
            val v = row.values
            // Only ids 1 and 2 of rostersections count; such a row gets no actions and no click
            // handler.
            val builtIn = table == "rostersections" && row.id in BUILT_IN_SECTIONS
            val title: String
            var body: String? = null
            var meta: String? = null
            if (table == "timeslots") {
                // A missing or non-numeric weekDay gives a null name and passes 0 as the day.
                title = slotLabel(
                    requireContext(),
                    v["weekDay"]?.toIntOrNull()?.let { weekdayNames[it] },
                    v["weekDay"]?.toIntOrNull() ?: 0, v["time"],
                )
                // A position id of 7 with no cached name shows "#7"; a missing or non-numeric id
                // leaves the body empty.
                body = v["position"]?.toIntOrNull()?.let { positions[it] ?: "#$it" }
                // Default lector line, followed by the freeform note.
                meta = listOfNotNull(
                    v["defaultLector"]?.toIntOrNull()?.let {
                        getString(R.string.default_lector_line, lectorNames[it] ?: "#$it")
                    },
                    v["note"]?.ifEmpty { null },
                ).joinToString("\n").ifEmpty { null }
            } else {
                // Falls back from name to note to the id, e.g. "#12".
                title = v["name"] ?: v["note"] ?: "#${row.id}"
                body = v["description"]?.ifEmpty { null }
                meta = v["sort"]?.ifEmpty { null }
                    ?.let { getString(R.string.sort_text, it) }
            }
            // Built-in wins over inactive when both hold.
            val status = when {
                builtIn -> getString(R.string.built_in)
                !row.active -> getString(R.string.inactive)
                else -> null
            }
            Row.Card(title, body, meta, status, dim = !row.active,
                actions = if (builtIn) emptyList() else listOf(
                    Action(
                        getString(if (row.active) R.string.deactivate else R.string.activate)
                    ) {
                        act {
                            // Sends only the action, table and row id; no target state is
                            // included.
                            Api.call(Config.OPTIONS_PATH, JSONObject()
                                .put("action", "toggle").put("table", table).put("id", row.id))
                        }
                    }
                ),
                onClick = if (builtIn) null else { {
                    openEditor(OptionEditActivity.intent(requireContext(), table, row))
                } },
            )
        }
    }

    companion object {
        // Built-in roster sections: shown, but neither editable nor toggleable.
        private val BUILT_IN_SECTIONS = setOf(1, 2)
        /**
         * Stores the table under the same "table" key that the table getter reads.
         */
        fun intent(context: Context, table: String, title: String) = HostActivity.intent(
            context, title, OptionListFragment::class.java,
            Bundle().apply { putString("table", table) })
    }
}
