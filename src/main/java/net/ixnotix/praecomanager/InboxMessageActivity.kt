/*
 * Shows one mail message. onCreate builds a WebView with scripts, file and content access and
 * network images all off, then fetches and parses the message off the main thread. When the result
 * arrives it fills the header text and loads the HTML body. The menu can turn network images on
 * afterwards. The companion's intent puts in the folder and uid extras that onCreate reads back.
 */
package net.ixnotix.praecomanager

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

/** The full text of one message: the headers above, the HTML body in a WebView. */
class InboxMessageActivity : LocalizedActivity() {
    /**
     * Set in onCreate, so the menu handler can rely on it being there.
     */
    private lateinit var web: WebView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_view)
        setSupportActionBar(findViewById(R.id.toolbar))
        applyEdgeToEdge(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.email_inbox_tab)
        web = WebView(this).apply {
            settings.javaScriptEnabled = false       // the body is display-only; nothing in it gets to run
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.blockNetworkImage = true        // images stay off until asked for from the menu
            // Links never load inside the WebView: mailto, http and https go to an outside app, the rest are dropped.
            webViewClient = object : android.webkit.WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: android.webkit.WebResourceRequest): Boolean {
                    // The scheme is lowercased so that "HTTPS" matches too; a null scheme matches
                    // none of the three.
                    val scheme = request.url.scheme?.lowercase()
                    if (scheme == "mailto" || scheme == "http" || scheme == "https")
                        // runCatching swallows any exception from startActivity, such as when no
                        // app handles the link.
                        runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                    // Returning true in every case keeps the WebView from ever navigating by
                    // itself.
                    return true
                }
            }
        }
        findViewById<ViewGroup>(R.id.message_body).addView(web,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val head = findViewById<TextView>(R.id.message_head)
        val progress = findViewById<View>(R.id.progress)
        progress.visibility = View.VISIBLE
        val folder = intent.getStringExtra(EXTRA_FOLDER).orEmpty()
        // A missing uid reads as 0, and a missing folder as an empty string.
        val uid = intent.getIntExtra(EXTRA_UID, 0)
        Background.run({
            // The folder is URI-encoded so that spaces or slashes can't break the query; 300_000
            // ms is five minutes.
            Parse.mailMessage(Api.get("${Config.EMAIL_INBOX_PATH}?action=message&folder=${Uri.encode(folder)}&uid=$uid",
                timeoutMs = 300_000))
        }, { result ->
            if (isFinishing || isDestroyed) return@run
            progress.visibility = View.GONE
            result.onSuccess { m ->
                if (m.error != null) { head.text = m.error }
                else {
                    // Empty fields turn into null and are dropped by listOfNotNull, but the
                    // subject always shows, with a placeholder when it is empty. For example, an
                    // empty cc and no attachments leave four lines: subject, from, to and date.
                    head.text = listOfNotNull(
                        m.subject.ifEmpty { getString(R.string.inbox_no_subject) },
                        m.from.ifEmpty { null }?.let { getString(R.string.inbox_from, it) },
                        m.to.ifEmpty { null }?.let { getString(R.string.inbox_to, it) },
                        m.cc.ifEmpty { null }?.let { getString(R.string.inbox_cc, it) },
                        m.date.ifEmpty { null },
                        if (m.attachments.isEmpty()) null else getString(R.string.inbox_attachments, m.attachments.joinToString(", ")),
                    ).joinToString("\n")
                    // With a null base URL, relative links in the body have no base to resolve
                    // against.
                    web.loadDataWithBaseURL(null, m.html, "text/html", "utf-8", null)
                }
            }.onFailure { e ->
                if (e is SessionExpiredException) sessionExpired(this) else head.text = errorText(this, e)
            }
        })
    }

    // Loading a message's images is a conscious act, not a default.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.message_menu, menu)
        return true
    }

    /**
     * Only the load-images item is handled here. Clearing blockNetworkImage lets the page already
     * shown fetch its images.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == R.id.action_load_images) { web.settings.blockNetworkImage = false; true }
        else super.onOptionsItemSelected(item)

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    companion object {
        private const val EXTRA_FOLDER = "folder"
        private const val EXTRA_UID = "uid"
        /**
         * The extra keys are private, so callers build the launching Intent through this method.
         */
        fun intent(context: Context, folder: String, uid: Int): Intent =
            Intent(context, InboxMessageActivity::class.java)
                .putExtra(EXTRA_FOLDER, folder).putExtra(EXTRA_UID, uid)
    }
}
