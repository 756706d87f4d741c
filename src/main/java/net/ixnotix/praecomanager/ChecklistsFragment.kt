/*
 * Builds the rows for the checklists tab from a keyed snapshot of the checklist list: an optional
 * offline notice, a message when the list is empty, then one card per checklist that opens its
 * editor.
 */
package net.ixnotix.praecomanager

/** Organize's checklists tab: each checklist with its progress; a tap opens it. */
class ChecklistsFragment : RowListFragment() {
    override val onAdd: () -> Unit = { checklistDialog(null) { act(it) } }

    override fun loadRows(force: Boolean): List<Row> {
        val snap = Repository.load("org-checklists", "${Config.ORGANIZE_PATH}?tab=checklists") { Parse.checklists(it) }
        val out = mutableListOf<Row>()
        offlineNotice(requireContext(), snap.savedAt)?.let(out::add)
        if (snap.value.isEmpty()) out += Row.Message(getString(R.string.no_checklists))
        // The progress string takes the checked count first and the item total second, so 3
        // checked of 5 fills it as 3 and 5.
        snap.value.forEach { c ->
            out += Row.Card(c.title, c.date, getString(R.string.checklist_progress, c.checkedCount, c.itemCount),
                onClick = { openEditor(ChecklistFragment.intent(requireContext(), c)) })
        }
        return out
    }
}
