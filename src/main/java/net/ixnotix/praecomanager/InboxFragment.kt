/*
 * Shows one page of a mail folder's messages, with folder and sort spinners in the top box.
 * loadRows fetches the folder names and one page of the chosen folder. It turns that page into a
 * range notice, message cards and previous/next buttons. onRowsShown then rebuilds the spinners.
 * Folder, sort and offset live in fields, so a pick or a page button only changes them and calls
 * reload.
 */
package net.ixnotix.praecomanager

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout

/** The inbox tab: one page of a mail folder's messages, with folder and sort choices above. */
class InboxFragment : RowListFragment(R.layout.fragment_list_top) {
    /**
     * This is written by loadRows and read by onRowsShown to fill the folder spinner; it is empty
     * until the folders are fetched, or when the server lists none.
     */
    @Volatile private var folders: List<String> = emptyList()
    /** null = the first folder. */
    private var folder: String? = null
    private var sort = "newest"
    private var offset = 0
    private lateinit var top: LinearLayout

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        top = view.findViewById(R.id.top)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun loadRows(force: Boolean): List<Row> {
        // The folders are fetched once, and again on a pull to refresh.
        if (force || folders.isEmpty()) folders = Parse.mailFolders(Api.get("${Config.EMAIL_INBOX_PATH}?action=folders", timeoutMs = 300_000))
        // With no chosen folder and no folders at all, only the empty-inbox message is returned
        // and no list request is made.
        val name = folder ?: folders.firstOrNull() ?: return listOf(Row.Message(getString(R.string.inbox_empty)))
        val page = Parse.mailList(Api.get("${Config.EMAIL_INBOX_PATH}?action=list&folder=${Uri.encode(name)}" +
            "&offset=$offset&limit=$PAGE&sort=$sort", timeoutMs = 300_000))
        val rows = mutableListOf<Row>()
        page.error?.let { rows += Row.Message(it) }
        // The range is shown one-based: offset 25 with 25 messages of 60 reads 26 to 50 of 60.
        if (page.messages.isEmpty()) rows += Row.Message(getString(R.string.inbox_empty))
        else rows += Row.Notice(getString(R.string.inbox_showing, page.offset + 1, page.offset + page.messages.size, page.total))
        page.messages.forEach { m ->
            rows += Row.Card(m.subject.ifEmpty { getString(R.string.inbox_no_subject) }, m.from, m.date.ifEmpty { null },
                highlight = !m.seen, onClick = { startActivity(InboxMessageActivity.intent(requireContext(), name, m.uid)) })
        }
        val nav = buildList {
            // Previous steps back PAGE from the page's own offset, clamped at 0. Next shows only
            // while messages remain, so offset 50 with 10 of 60 hides it.
            if (page.offset > 0) add(Action(getString(R.string.previous)) { offset = maxOf(0, page.offset - PAGE); reload(force = false) })
            if (page.offset + page.messages.size < page.total) add(Action(getString(R.string.next)) { offset = page.offset + PAGE; reload(force = false) })
        }
        if (nav.isNotEmpty()) rows += Row.Buttons(nav)
        return rows
    }

    override fun onRowsShown(rows: List<Row>) {
        list.scrollToPosition(0)
        top.removeAllViews()
        val f = Form(requireContext(), top)
        // Picking a folder restarts at the first page, and so does picking a sort.
        if (folders.isNotEmpty()) f.choice(null, folders.map { it to it }, folder ?: folders.first()).onPick {
            folder = it; offset = 0
        }
        f.choice(null, SORTS.map { (key, label) -> key to getString(label) }, sort).onPick { sort = it; offset = 0 }
    }

    /** Runs [change] and reloads when the user picks another entry; the spinner's first report is ignored. */
    private fun <T> Choice<T>.onPick(change: (T) -> Unit) {
        val initial = value
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Without this check, the selection the spinner reports on attach would reload the
                // list. That reload rebuilds the spinners, which would report again, and so on in
                // a loop.
                if (value != initial) { change(value); reload(force = false) }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    private companion object {
        const val PAGE = 25
        val SORTS = listOf(
            "newest" to R.string.inbox_sort_newest, "oldest" to R.string.inbox_sort_oldest,
            "from_az" to R.string.inbox_sort_from_az, "from_za" to R.string.inbox_sort_from_za,
            "subject_az" to R.string.inbox_sort_subject_az, "subject_za" to R.string.inbox_sort_subject_za,
        )
    }
}
