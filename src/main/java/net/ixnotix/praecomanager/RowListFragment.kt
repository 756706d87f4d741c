package net.ixnotix.praecomanager

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * A list screen with swipe-to-refresh, an empty/error state and rows rendered
 * by [RowAdapter]. Subclasses supply the rows.
 */
abstract class RowListFragment(layout: Int = R.layout.part_list) : Fragment(layout) {

    protected lateinit var list: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var empty: TextView
    protected val adapter = RowAdapter()

    /** The FAB's action, or null for parts with nothing to add. */
    protected open val onAdd: (() -> Unit)? = null

    /** Editors opened from here report back through this. */
    private val editor = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == android.app.Activity.RESULT_OK) changed()
    }

    /**
     * Only RESULT_OK counts as a change. A cancelled editor leaves the list as it is.
     */
    protected fun openEditor(intent: Intent) = editor.launch(intent)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        list = view.findViewById(R.id.list)
        swipe = view.findViewById(R.id.swipe)
        empty = view.findViewById(R.id.empty)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        swipe.setColorSchemeResources(R.color.praeco_brown)
        swipe.setOnRefreshListener { reload(force = true) }

        onAdd?.let { add ->
            view.findViewById<FloatingActionButton>(R.id.fab).apply {
                visibility = View.VISIBLE
                setOnClickListener { add() }
            }
        }

        // The first load is not forced.
        reload(force = false)
    }

    /** Reloads when the fragment is shown again. */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The fragment can be hidden or shown while it has no view, and reload touches views.
        if (!hidden && view != null) reload(force = false)
    }

    /** Loads the rows in the background, then shows them or the error. */
    protected fun reload(force: Boolean) {
        swipe.isRefreshing = true
        Background.run({ loadRows(force) }) { result ->
            if (view == null) return@run
            swipe.isRefreshing = false
            result.onSuccess { rows -> show(rows); onRowsShown(rows) }
                .onFailure { throwable ->
                    if (throwable is SessionExpiredException) {
                        sessionExpired(requireActivity())
                    } else {
                        showError(throwable)
                    }
                }
        }
    }

    /** Called after loaded rows have been shown. */
    protected open fun onRowsShown(rows: List<Row>) = Unit

    protected fun show(rows: List<Row>) {
        adapter.submit(rows)
        // A successful load also clears any earlier error text.
        empty.visibility = View.GONE
    }

    /** Runs a change in the background, then reloads to reflect it. */
    protected fun act(work: () -> Unit) {
        swipe.isRefreshing = true
        Background.run(work) { result ->
            if (view == null) return@run
            swipe.isRefreshing = false
            result.onSuccess { changed() }
                .onFailure { throwable ->
                    if (throwable is SessionExpiredException) {
                        sessionExpired(requireActivity())
                    } else {
                        Toast.makeText(
                            requireContext(), errorText(requireContext(), throwable),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
        }
    }

    /** After a change the loaded data is stale: drop it and reload. */
    protected fun changed() {
        // The cache is cleared even without a view, so the next visible load fetches fresh data.
        Repository.forgetLoaded()
        if (view != null) {
            reload(force = true)
        }
    }

    private fun showError(error: Throwable) {
        val message = errorText(requireContext(), error)
        // The error replaces the list only when nothing is shown. Otherwise the older rows stay
        // and the error is toasted.
        if (adapter.itemCount == 0) {
            empty.text = message
            empty.visibility = View.VISIBLE
        } else {
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
        }
    }

    /** Builds the rows; runs on a background thread. */
    protected abstract fun loadRows(force: Boolean): List<Row>
}
