/*
 * Shows a form to add or edit one content section, reading the page and section id from the
 * launching intent. With id 0 the form is built empty; otherwise begin fetches every section of
 * the page, inactive ones included, and builds from the one with that id, or empty if none
 * matches. build must finish before save, which reads the lateinit fields. save checks the title,
 * reads the editor's HTML asynchronously, then posts a save request.
 */
package net.ixnotix.praecomanager

import android.content.Context
import android.content.Intent
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import net.ixnotix.praecomanager.Config.CONTENT_PATH

/** Edit one content section: its title, order and body text. */
class ContentEditActivity : FormActivity() {
    private lateinit var name: TextInputEditText
    private lateinit var sort: TextInputEditText
    private lateinit var body: RichEditor
    /**
     * Taken from the loaded section and sent back unchanged; new sections start active.
     */
    private var active = true

    private val page: Int get() = intent.getIntExtra(EXTRA_PAGE, 1)
    private val id: Int get() = intent.getIntExtra(EXTRA_ID, 0)

    override val screenTitle: String get() = getString(if (id > 0) R.string.content_edit else R.string.content_add)

    override fun begin() {
        if (id == 0) build(null) else work(
            run = { Parse.contentSections(Api.get("$CONTENT_PATH?page=$page&includeInactive=1")).firstOrNull { it.id == id } },
            done = { build(it) },
        )
    }

    private fun build(s: ContentSection?) {
        active = s?.active ?: true
        name = form.input(getString(R.string.title_field), s?.name ?: "")
        sort = form.number(getString(R.string.sort), s?.sort ?: "")
        body = form.rich(getString(R.string.body), s?.body ?: "", heightDp = 360)
        ready()
    }

    override fun save() {
        if (name.value.isEmpty()) {
            showStatus(getString(R.string.err_title), true)
            return
        }
        body.read { html ->
            val payload = JSONObject()
                .put("action", "save").put("id", id).put("page", page)
                .put("name", name.value).put("body", html)
                .put("active", if (active) "1" else "0")
            // A blank sort field is left out of the request.
            if (sort.value.isNotEmpty()) payload.put("sort", sort.value)
            work(run = { Api.call(CONTENT_PATH, payload) }, done = { saved() })
        }
    }

    companion object {
        private const val EXTRA_PAGE = "page"
        private const val EXTRA_ID = "id"

        /**
         * Passing id 0 opens the form for a new section.
         */
        fun intent(context: Context, page: Int, id: Int) =
            Intent(context, ContentEditActivity::class.java).putExtra(EXTRA_PAGE, page).putExtra(EXTRA_ID, id)
    }
}
