/*
 * Hosts a local editor page in a WebView inside a padded card and drives it through JavaScript
 * calls. Calls made before the page has run startEditor are queued in waiting and replayed once
 * that call returns. setHtml keeps its text as a fallback, pushes it to the page, then reads it
 * back into baseline.
 */
package net.ixnotix.praecomanager

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * In-app rich-text editor: a WebView running the local editor page
 * (assets/editor). Text entered, edited, read back; formatting per the
 * chosen toolbar. Reading returns HTML.
 */
class RichEditor(
    context: Context,
    private val toolbar: String = "full",   // toolbar name handed to startEditor
    heightDp: Int = 300
) : FrameLayout(context) {

    private val web = WebView(context)
    private var ready = false
    /**
     * Deferred actions run in queue order and are then cleared, so none runs twice.
     */
    private val waiting = ArrayList<() -> Unit>()
    private var given = ""
    internal var baseline = ""

    init {
        setBackgroundResource(R.drawable.bg_card)
        val pad = resources.displayMetrics.density.toInt()
        setPadding(pad, pad, pad, pad)
        web.settings.javaScriptEnabled = true
        web.settings.setAllowFileAccess(false)
        web.settings.setAllowContentAccess(false)
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // onPageFinished can fire more than once, and this flag keeps startEditor from
                // running again.
                if (ready) return
                // JSONObject.quote makes the value a JavaScript string literal, so quotes or
                // newlines in it can't break the call.
                web.evaluateJavascript("startEditor(${org.json.JSONObject.quote(toolbar)})") {
                    ready = true
                    waiting.forEach { it() }
                    waiting.clear()
                }
            }
            // Returning true blocks every navigation, keeping the WebView on the editor page.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true
        }
        // Let the editor take its own touches (the page scrolling must not
        // steal the caret).
        web.setOnTouchListener { v, _ ->
            v.parent.requestDisallowInterceptTouchEvent(true)
            // Returning false still lets the WebView handle the touch itself.
            false
        }
        addView(web, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            (heightDp * resources.displayMetrics.density).toInt()))
        web.loadUrl("file:///android_asset/editor/editor.html")
    }

    private fun whenReady(action: () -> Unit) {
        if (ready) action() else waiting.add(action)
    }

    fun setHtml(html: String) {
        given = html
        whenReady {
            web.evaluateJavascript("setHtml(${org.json.JSONObject.quote(html)})") {
                // Once the editor has normalized it, that's the baseline.
                read { baseline = it }
            }
        }
    }

    fun read(done: (String) -> Unit) {
        whenReady {
            web.evaluateJavascript("getHtml()") { quoted ->
                val html = runCatching { org.json.JSONTokener(quoted).nextValue() as? String }
                    .getOrNull() ?: given
                done(html)
            }
        }
    }

    fun insert(text: String) {
        whenReady { web.evaluateJavascript("insertText(${org.json.JSONObject.quote(text)})", null) }
    }

    fun clear() = setHtml("")

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        web.destroy()
    }
}
