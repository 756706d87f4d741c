/*
 * Builds the event list rows from a cached repository snapshot: an offline notice when one
 * applies, a message when the list is empty, then one card per event whose tap opens its detail
 * screen.
 */
package net.ixnotix.praecomanager

class OrgEventsFragment : RowListFragment() {
    override val onAdd: () -> Unit = { openEditor(OrgEventEditActivity.intent(requireContext(), 0)) }

    override fun loadRows(force: Boolean): List<Row> {
        val snap = Repository.load("org-events", "${Config.ORGANIZE_PATH}?tab=events") { Parse.orgEvents(it) }
        val out = mutableListOf<Row>()
        offlineNotice(requireContext(), snap.savedAt)?.let(out::add)
        if (snap.value.isEmpty()) out += Row.Message(getString(R.string.no_events))
        snap.value.forEach { e ->
            val sub = listOfNotNull(e.date, e.time?.let { timeLabel(requireContext(), it) }).joinToString(" · ")
            out += Row.Card(e.title, sub, previewOf(e.body).ifEmpty { null },
                onClick = { openEditor(OrgEventDetailFragment.intent(requireContext(), e)) })
        }
        return out
    }
}
