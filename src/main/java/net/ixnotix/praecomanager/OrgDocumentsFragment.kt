/*
 * Lists organization documents, narrowed by a category spinner above the list, and uploads picked
 * files into a chosen category. loadRows fetches the category list and then the documents for the
 * current filter, and turns them into cards. onRowsShown rebuilds the spinner from those
 * categories. Picking a spinner entry stores the filter and reloads. onAdd asks for a category,
 * stores it in pendingCategory, then opens the file picker, whose callback uploads with that
 * category.
 */
package net.ixnotix.praecomanager

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog

/** Documents with a category filter and uploads with an optional category. */
class OrgDocumentsFragment : RowListFragment(R.layout.fragment_list_top), ScreenMenu {
    /** null = all categories. */
    private var filter: Int? = null
    @Volatile
    private var categories: List<OrgCategory> = emptyList()
    /**
     * Carries the dialog choice across the picker launch; null means no category_id is sent.
     */
    private var pendingCategory: Int? = null
    private lateinit var top: LinearLayout

    /** Uploads multiple files directly into the chosen category. */
    private val picker = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@registerForActivityResult
        // Read once here so the upload keeps the category that was chosen for this pick.
        val cat = pendingCategory
        val ctx = requireContext()
        Toast.makeText(ctx, R.string.uploading, Toast.LENGTH_SHORT).show()
        act {
            uploadDocuments(ctx, uris,
                if (cat != null) listOf("category_id" to cat.toString()) else emptyList())
        }
    }

    /**
     * Entry 0 is "uncategorized", so entry i maps to categories[i - 1]; e.g. which = 2 gives
     * categories[1].id.
     */
    override val onAdd: (() -> Unit) = {
        val names = (listOf(getString(R.string.uncategorized)) + categories.map { it.name }).toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.upload_category)
            .setItems(names) { _, which ->
                pendingCategory = if (which == 0) null else categories[which - 1].id
                // pendingCategory is set just before this because the picker callback reads it.
                picker.launch(arrayOf("*/*"))
            }
            .show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Bound before super so the container exists once rows are shown.
        top = view.findViewById(R.id.top)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateScreenMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.documents_menu, menu)
    }

    override fun onScreenMenuItem(itemId: Int): Boolean {
        // Other item ids return false so they are handled elsewhere.
        if (itemId != R.id.action_categories) return false
        openEditor(HostActivity.intent(
            requireContext(), getString(R.string.manage_categories), CategoriesFragment::class.java))
        return true
    }

    override fun loadRows(force: Boolean): List<Row> {
        // Categories list is needed for the filter as well.
        categories = Repository.load("org-categories",
            "${Config.ORGANIZE_PATH}?tab=document_categories") { Parse.orgCategories(it) }.value
        // E.g. filter = 3 adds "&category_id=3"; a null filter adds nothing.
        val q = filter?.let { "&category_id=$it" } ?: ""
        // The cache key includes the filter, so each category keeps its own saved copy.
        val res = Repository.load("org-docs-$filter",
            "${Config.ORGANIZE_PATH}?tab=documents" + q) { Parse.orgDocuments(it) }
        val rows = ArrayList<Row>()
        offlineNotice(requireContext(), res.savedAt)?.let { rows += it }
        // The offline notice, when present, stays above the empty message or the cards.
        if (res.value.isEmpty()) rows += Row.Message(getString(R.string.no_docs))
        else res.value.forEach { d ->
            rows += Row.Card(
                title = d.name,
                subtitle = listOfNotNull(d.categoryName ?: getString(R.string.uncategorized), d.eventTitle)
                    .joinToString(" · "),
                detail = listOf(sizeLabel(requireContext(), d.size), d.createdAt.take(10))
                    .filter { it.isNotEmpty() }.joinToString(" · "),
                badge = if (d.publicToken != null) getString(R.string.public_badge) else null,
                onClick = { documentActions(d, categories, this::act, { openDocument(d) }) },
            )
        }
        return rows
    }

    override fun onRowsShown(rows: List<Row>) {
        // Cleared first so repeated calls do not stack spinners.
        top.removeAllViews()
        val f = Form(requireContext(), top)
        val opts = ArrayList<Pair<Int?, String>>()
        opts += null to getString(R.string.all_categories)
        categories.forEach { c -> opts += c.id to c.name }
        val cat = f.choice<Int?>(null, opts, selected = filter)
        cat.spinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Reloads only on a real change, so a selection event that matches the current
                // filter does not trigger a reload.
                if (cat.value != filter) { filter = cat.value; reload(false) }
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }
    }
}
