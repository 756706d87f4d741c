/*
 * Shows a searchable, filterable and paged list of log entries fetched from Config.LOG_PATH. The
 * search box and the filter dialog write to the fragment's query, action, user, from and to
 * fields, set page back to 1, and call reload. loadRows then builds the request from those fields
 * and turns the parsed page into rows: a notice, one card per entry, and newer/older buttons. The
 * filter dialog first fetches its options with op=filters, so it opens only after that request
 * succeeds.
 */
package net.ixnotix.praecomanager

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

class LogFragment : RowListFragment(R.layout.fragment_list_top), ScreenMenu {
    /**
     * An empty value means loadRows leaves that parameter out of the request.
     */
    private var query = ""
    private var action = ""
    private var user = ""
    private var from = ""
    private var to = ""
    /**
     * The page number starts at 1, and loadRows replaces it with the page the server returns.
     */
    private var page = 1
    /**
     * Holds the delayed search reload on the main thread so that later keystrokes and
     * onDestroyView can cancel it.
     */
    private val pending = Handler(Looper.getMainLooper())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val top = view.findViewById<LinearLayout>(R.id.top)
        val search = EditText(requireContext())
        search.hint = getString(R.string.log_search)
        search.inputType = InputType.TYPE_CLASS_TEXT
        search.maxLines = 1
        top.addView(search)
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                query = s?.toString()?.trim().orEmpty()
                page = 1
                // Dropping the earlier reload means a request is sent only once typing has paused
                // for SEARCH_DELAY_MS.
                pending.removeCallbacksAndMessages(null)
                pending.postDelayed({ if (this@LogFragment.view != null) reload(force = true) }, SEARCH_DELAY_MS)
            }
        })
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        // Stops a queued search from reloading after the view is gone.
        pending.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onCreateScreenMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.log_menu, menu)
    }

    override fun onScreenMenuItem(itemId: Int) = when (itemId) {
        R.id.action_filter -> { openFilters(); true }
        else -> false
    }

    private fun openFilters() {
        val ctx = requireContext()
        Background.run({ Parse.logFilters(Api.get("${Config.LOG_PATH}?op=filters")) }) { res ->
            if (view == null) return@run
            res.onSuccess { filters ->
                val content = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
                val form = Form(ctx, content)
                content.setPadding(form.dp(20), form.dp(8), form.dp(20), 0)
                val all = getString(R.string.all)
                // These locals shadow the fields, so the button handlers write to the fields
                // through this.
                val action = form.choice(
                    getString(R.string.log_action),
                    listOf("" to all) + filters.actions.map { it to it },
                    action,
                )
                val user = form.choice(
                    getString(R.string.log_user),
                    listOf("" to all, "__none__" to getString(R.string.log_no_user)) + filters.users.map { it to it },
                    user,
                )
                val from = form.date(getString(R.string.log_from), from, withTime = true)
                val to = form.date(getString(R.string.log_to), to, withTime = true)
                AlertDialog.Builder(ctx)
                    .setTitle(R.string.log_filter)
                    .setView(content)
                    .setNegativeButton(R.string.cancel, null)
                    .setNeutralButton(R.string.clear) { _, _ ->
                        this.action = ""; this.user = ""; this.from = ""; this.to = ""
                        page = 1
                        reload(force = true)
                    }
                    .setPositiveButton(R.string.apply) { _, _ ->
                        this.action = action.value; this.user = user.value
                        this.from = from.value; this.to = to.value
                        page = 1
                        reload(force = true)
                    }
                    .show()
            }.onFailure {
                // An expired session goes to sessionExpired, and any other error is shown as a
                // long toast.
                if (it is SessionExpiredException) sessionExpired(requireActivity())
                else Toast.makeText(ctx, errorText(ctx, it), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun loadRows(force: Boolean): List<Row> {
        // Pairs with empty values are dropped and the rest are Uri-encoded; for example, page 2
        // with q "fail" gives "page=2&per_page=50&q=fail".
        val query = listOf(
            "page" to page.toString(),
            "per_page" to PER_PAGE,
            "q" to query,
            "action" to action,
            "user" to user,
            "date_from" to from,
            "date_to" to to,
        ).filter { it.second.isNotEmpty() }
            .joinToString("&") { "${it.first}=${Uri.encode(it.second)}" }
        val p = Parse.logPage(Api.get("${Config.LOG_PATH}?$query"))
        // The newer and older buttons then step from the page that was actually returned.
        page = p.page
        val rows = mutableListOf<Row>()
        rows += Row.Notice(getString(R.string.log_page_info, p.page, p.pages, p.total))
        if (p.rows.isEmpty()) rows += Row.Message(getString(R.string.log_empty))
        for (e in p.rows) {
            // A case-insensitive match in the action or description flags the card; for example,
            // "Login FAILED" sets warn.
            val error = Regex("fail|lock", RegexOption.IGNORE_CASE)
                .containsMatchIn("${e.action} ${e.description}")
            rows += Row.Card(
                title = e.action,
                subtitle = listOf(e.date, e.user.ifEmpty { "—" }).joinToString(" · "),
                detail = listOf(e.description, e.ip).filter { it.isNotEmpty() }.joinToString("\n")
                    .ifEmpty { null },
                warn = error,
            )
        }
        val nav = buildList {
            // For example, page 1 of 3 shows only Older and page 3 of 3 shows only Newer; with a
            // single page, no button row is added.
            if (p.page > 1) add(Action(getString(R.string.log_newer)) { page--; reload(force = true) })
            if (p.page < p.pages) add(Action(getString(R.string.log_older)) { page++; reload(force = true) })
        }
        if (nav.isNotEmpty()) rows += Row.Buttons(nav)
        return rows
    }

    override fun onRowsShown(rows: List<Row>) {
        // Show each newly loaded page from the top.
        list.scrollToPosition(0)
    }

    private companion object {
        const val SEARCH_DELAY_MS = 400L
        const val PER_PAGE = "50"
    }
}
