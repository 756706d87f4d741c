/*
 * Lists the content sections of one of four pages, picked with a spinner in the top area. loadRows
 * fetches every section of the current page, inactive ones included, and stores them in sections.
 * buildRows then filters by showInactive locally, so the menu toggle redraws the list without
 * another request. Tapping a card opens ContentEditActivity for that section. Each card's action
 * button posts a toggle request through act.
 */
package net.ixnotix.praecomanager

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import org.json.JSONObject
import net.ixnotix.praecomanager.Config.CONTENT_PATH

/** Content Manager: editable sections per page. */
class ContentFragment : RowListFragment(R.layout.fragment_list_top), ScreenMenu {
    /**
     * Page number sent in every request and passed to the editor; it starts at 1, the public home
     * page.
     */
    var page = 1

    /**
     * Written by loadRows and read by buildRows from the menu handler; Volatile makes the latest
     * list visible to whichever thread reads it.
     */
    @Volatile
    private var sections: List<ContentSection> = emptyList()
    private var showInactive = false

    /**
     * Id 0 tells the editor to create a new section on the current page.
     */
    override val onAdd: (() -> Unit) = { openEditor(ContentEditActivity.intent(requireContext(), page, 0)) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val pages = listOf(
            1 to getString(R.string.content_public_home), 2 to getString(R.string.content_public_contact),
            3 to getString(R.string.content_public_info), 4 to getString(R.string.content_lector_info),
        )
        val pick = Form(requireContext(), view.findViewById(R.id.top)).choice(getString(R.string.content_page), pages, page)
        pick.spinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, v: View?, position: Int, id: Long) {
                // Comparing with page skips a reload when the selected page has not changed, such
                // as a selection event for the page already shown.
                if (pick.value != page) { page = pick.value; reload(true) }
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateScreenMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.show_inactive_menu, menu)
        menu.findItem(R.id.action_show_inactive).isChecked = showInactive
    }

    override fun onScreenMenuItem(itemId: Int): Boolean {
        if (itemId != R.id.action_show_inactive) return false
        showInactive = !showInactive
        // Rebuilds the menu so onCreateScreenMenu sets the check mark from the new flag.
        requireActivity().invalidateOptionsMenu()
        show(buildRows())
        return true
    }

    // Always load the full set (incl. inactive);
    // the "Show inactive" toggle only filters locally.
    override fun loadRows(force: Boolean): List<Row> {
        sections = Parse.contentSections(Api.get("$CONTENT_PATH?page=$page&includeInactive=1"))
        return buildRows()
    }

    private fun buildRows(): List<Row> {
        val visible = sections.filter { showInactive || it.active }
        // An empty page shows a single message row instead of cards, as does a page whose sections
        // are all inactive while they are hidden.
        if (visible.isEmpty()) return listOf(Row.Message(getString(R.string.content_none)))
        // The sort detail appears only when sort is set. Inactive sections are dimmed and badged,
        // and the action label offers the opposite of the current state.
        return visible.map { section ->
            Row.Card(
                title = section.name,
                detail = if (section.sort.isEmpty()) null else getString(R.string.sort_text, section.sort),
                subtitle = previewOf(section.body).ifEmpty { null },
                badge = if (!section.active) getString(R.string.inactive) else null,
                dim = !section.active,
                actions = listOf(
                    Action(getString(if (section.active) R.string.deactivate else R.string.activate),
                        run = { act { Api.call(CONTENT_PATH, JSONObject().put("action", "toggle").put("id", section.id)) } }),
                ),
                onClick = { openEditor(ContentEditActivity.intent(requireContext(), page, section.id)) },
            )
        }
    }
}
