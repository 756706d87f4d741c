/*
 * Turns the cached notes snapshot into rows, led by an offline notice when one applies and by a
 * message when no notes exist.
 */
package net.ixnotix.praecomanager

/** Notizen-Tab: lists all organizational notes. */
class OrgNotesFragment : RowListFragment() {
    override val onAdd: () -> Unit = { openEditor(NoteEditActivity.intent(requireContext(), 0, null)) }

    override fun loadRows(force: Boolean): List<Row> {
        val snap = Repository.load("org-notes", "${Config.ORGANIZE_PATH}?tab=notes") { Parse.orgNotes(it) }
        val out = mutableListOf<Row>()
        offlineNotice(requireContext(), snap.savedAt)?.let(out::add)
        if (snap.value.isEmpty()) out += Row.Message(getString(R.string.no_notes))
        snap.value.forEach { n ->
            out += Row.Card(n.title, null, previewOf(n.body).ifEmpty { null }, onClick = {
                openEditor(NoteEditActivity.intent(requireContext(), n.id, n.eventId))
            })
        }
        return out
    }
}
