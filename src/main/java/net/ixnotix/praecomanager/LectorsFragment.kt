/*
 * Lists the lector roster as person rows, filtered by a search box and an inactive toggle and
 * sorted by a chosen order. loadRows fetches the roster and keeps it in loaded. Typing, the sort
 * dialog and the menu toggle only change their fields, then rebuild the rows from that kept copy
 * through buildRows and show, with no new request. The toolbar menu arrives through the ScreenMenu
 * interface.
 */
package net.ixnotix.praecomanager

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged

/** The Lectors tab: the roster, searchable by name, sorted by name or roster order. */
class LectorsFragment : RowListFragment(R.layout.fragment_roster), ScreenMenu {
    private var query = ""
    private var byOrder = false
    private var showInactive = false
    /** Kept so that search, sort and the inactive toggle rebuild the list without reloading. */
    @Volatile private var loaded: Loaded<LectorList>? = null

    override val onAdd: () -> Unit = { openEditor(LectorEditActivity.intent(requireContext(), 0)) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<EditText>(R.id.search).doAfterTextChanged {
            query = it?.toString()?.trim().orEmpty()
            show(buildRows())
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateScreenMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.lectors_menu, menu)
        // The checkmark mirrors the field; the toggle below calls invalidateOptionsMenu so that
        // this runs again with the new state.
        menu.findItem(R.id.action_show_inactive).isChecked = showInactive
    }

    override fun onScreenMenuItem(itemId: Int): Boolean {
        when (itemId) {
            // Index 0 is sort by name and index 1 is roster order, matching the two labels in the
            // array.
            R.id.action_sort -> AlertDialog.Builder(requireContext())
                .setTitle(R.string.sort_by)
                .setSingleChoiceItems(arrayOf(getString(R.string.sort_name), getString(R.string.sort_order)),
                    if (byOrder) 1 else 0) { dialog, which ->
                    byOrder = which == 1
                    show(buildRows())
                    dialog.dismiss()
                }
                .show()
            R.id.action_show_inactive -> {
                showInactive = !showInactive
                requireActivity().invalidateOptionsMenu()
                show(buildRows())
            }
            else -> return false
        }
        return true
    }

    override fun loadRows(force: Boolean): List<Row> {
        loaded = Repository.lectors(force)
        return buildRows()
    }

    private fun buildRows(): List<Row> {
        // Before the first load has stored a snapshot, there is nothing to build, so an empty list
        // is returned.
        val snap = loaded ?: return emptyList()
        val rows = mutableListOf<Row>()
        offlineNotice(requireContext(), snap.savedAt)?.let(rows::add)
        val all = snap.value.lectors
        // The name filter is a case-insensitive substring match, so an empty query keeps everyone.
        // In roster order, lectors without a sort value go last, with ties broken by lowercased
        // name.
        val shown = all.filter { (showInactive || it.active) && it.name.contains(query, ignoreCase = true) }
            .sortedWith(if (byOrder) compareBy({ it.sort ?: Int.MAX_VALUE }, { it.name.lowercase() })
                        else compareBy { it.name.lowercase() })
        // This tells an empty roster apart from a search or filter that matched nobody.
        if (shown.isEmpty()) rows += Row.Message(getString(if (all.isEmpty()) R.string.no_lectors else R.string.no_matches))
        // Empty fields drop out: there is no pill without an availability name, and details join
        // only the non-empty section and username lines.
        shown.forEach { l ->
            rows += Row.Person(
                name = l.name.ifEmpty { getString(R.string.no_name) },
                imageUrl = l.imageUrl,
                pill = l.availabilityName.ifEmpty { null },
                details = listOfNotNull(l.sectionName.ifEmpty { null },
                    l.username.ifEmpty { null }?.let { getString(R.string.username_line, it) }).joinToString("\n"),
                dim = !l.active,
                onClick = { openEditor(LectorEditActivity.intent(requireContext(), l.id)) },
            )
        }
        return rows
    }
}
