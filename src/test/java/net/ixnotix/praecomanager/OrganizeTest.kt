/*
 * Drives the organize screen's tabs for notes, documents, events and checklists through
 * Robolectric, and checks each change against the server's organize endpoint, not only the views.
 * Each test opens a tab with organize and acts through the helper extensions tap, choose, type and
 * follow. It then reads the same data back with org or names. Sub-screens are started for a
 * result, so a test builds the started screen with follow, lets it finish, and hands its result
 * code back with back before asserting on the parent list. Expected values rest on the data the
 * server starts with, such as two notes and a single checklist.
 */
package net.ixnotix.praecomanager

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * A tall screen gives the lists room to lay out more rows, so views further down can be found by
 * their text.
 */
@Config(qualifiers = "h1600dp")
class OrganizeTest : AppTest() {
    /**
     * Fetches the raw JSON for one organize tab straight from the server; q may carry extra query
     * parameters, as in "checklists&id=1".
     */
    private fun org(q: String) = JSONObject(Api.get("/endpoints/ui/organize/index.php?tab=$q"))
    /**
     * Lists one string field from each object of the array under key, in the server's order; for
     * example, names("notes", "notes") gives the note titles.
     */
    private fun names(q: String, key: String, field: String = "title") = org(q).list(key).map { it.getString(field) }

    /**
     * Opens the shell on the organize destination and selects the tab at position tab; the !!
     * fails the test if that index has no tab.
     */
    private fun organize(tab: Int): MainActivity {
        val main = shell(R.id.nav_organize)
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(tab)!!.select()
        return main
    }

    /**
     * Matches on both id and visibility, because several tabs may each hold a view with the same
     * id, such as the fab, and only the shown one belongs to the current tab.
     */
    private fun Activity.shown(id: Int) = window.decorView.tree().first { it.id == id && it.isShown }
    private fun Activity.see(text: String) = waitFor(text) { window.decorView.withText(text) != null }
    /**
     * Waits for the text to appear, then returns holder() of the view showing it, so a click
     * reaches the row rather than the bare text view.
     */
    private fun Activity.row(text: String): View { see(text); return window.decorView.withText(text)!!.holder() }
    /**
     * Climbs from the text view until the parent is the RecyclerView, giving the whole item view,
     * so a later withText search stays inside that one item.
     */
    private fun Activity.item(text: String): View { see(text); var v = window.decorView.withText(text)!!; while (v.parent !is RecyclerView) v = v.parent as View; return v }
    private fun Activity.tap(text: String) = row(text).performClick()
    /**
     * Indexes the EditTexts in the order all returns them, so field(0) is the form's first text
     * field.
     */
    private fun Activity.field(i: Int) = window.decorView.all<EditText>()[i]

    /**
     * Builds the activity from the next intent started for a result and casts it to A; Robolectric
     * removes that intent from its queue, and a different screen fails the cast.
     */
    private inline fun <reified A : Activity> Activity.follow(): A = open(shadowOf(this).nextStartedActivityForResult.intent) as A
    /**
     * Hands the finished sub-screen's result code to this activity, as the system would after
     * finish; the isFinishing check first proves the sub-screen really ended.
     */
    private fun Activity.back(sub: Activity) { assertTrue(sub.isFinishing); shadowOf(this).receiveResult(sub.intent, shadowOf(sub).resultCode, null) }
    /**
     * Answers the picker this activity started with RESULT_OK and an intent whose data is uri, as
     * if that file had been chosen.
     */
    private fun Activity.pickFile(uri: Uri) = shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    /**
     * Selects a position in the first spinner of the visible top bar; in documents, position 1
     * shows the file filed under Forms and position 2 the Training category.
     */
    private fun Activity.filter(i: Int) = shown(R.id.top).all<Spinner>().first().setSelection(i)
    /**
     * Writes text into a file under the app's files directory, replacing any earlier content, and
     * returns that file.
     */
    private fun file(name: String, text: String) = File(ctx.filesDir, name).apply { writeText(text) }

    /** Starts the form's rich editor as its page would, then saves with [html] as the body. */
    private fun FormActivity.save(html: String) {
        // Robolectric's WebView runs no page or script, so each step of the editor's handshake is
        // answered by hand.
        val w = window.decorView.all<WebView>().first()
        val web = shadowOf(w)
        // Fires onPageFinished by hand, then answers the script the form evaluated at that point
        // with "null".
        web.webViewClient.onPageFinished(w, web.lastLoadedUrl)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        // Saving asks the editor for its body through getHtml(); the assertion checks that request
        // before the test answers it.
        findViewById<View>(R.id.save).performClick()
        assertEquals("getHtml()", web.lastEvaluatedJavascript)
        // evaluateJavascript callbacks receive JSON-encoded results, so the HTML is passed as a
        // quoted JSON string.
        web.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(html))
        // The save completes asynchronously, so the form only finishes after the server has
        // answered.
        waitFor("saved") { isFinishing }
    }

    /**
     * Runs pending main-looper work first, so a toast posted after a background call has been
     * shown before it is read.
     */
    private fun toast(): String? { idle(); return ShadowToast.getTextOfLatestToast() }
    /**
     * Fills the dialog's text fields in order; zip stops at the shorter list, so passing fewer
     * texts leaves the later fields untouched.
     */
    private fun type(vararg text: String) = dialog().window!!.decorView.all<EditText>().zip(text).forEach { (e, s) -> e.setText(s) }
    private fun choose(text: String) {
        // A plain list dialog exposes listView; for a custom dialog that embeds a ListView, the
        // view tree is searched instead.
        val l = dialog().listView ?: dialog().window!!.decorView.all<ListView>().first()
        // Finds the index whose label equals text, reading PickOption.label when the item is one
        // and toString otherwise; first throws if nothing matches.
        l.performItemClick(null, (0 until l.adapter.count).first { l.adapter.getItem(it).let { o -> (o as? PickOption)?.label ?: o.toString() } == text }, 0)
    }

    @Test
    fun notes() {
        val main = organize(0)
        main.see("Key holders")
        // The notes tab's fab starts a new-note form for a result.
        main.shown(R.id.fab).performClick()
        val add = main.follow<NoteEditActivity>()
        add.field(0).setText("Parking")
        add.save("<p>Use the back lot.</p>")
        main.back(add)
        main.see("Use the back lot.")
        main.tap("Key holders")
        val edit = main.follow<NoteEditActivity>().ready()
        edit.field(0).setText("Keys")
        edit.save("<p>Anna</p>")
        main.back(edit)
        main.see("Keys")
        // Opens a note already on the server and deletes it from its menu; the delete asks for
        // confirmation first.
        main.tap("Bring")
        val del = main.follow<NoteEditActivity>().ready()
        shadowOf(del).clickMenuItem(R.id.action_delete)
        answer()
        waitFor("deleted") { del.isFinishing }
        main.back(del)
        // The list reloads after the result, so the test waits for the deleted title to leave the
        // views.
        waitFor("list") { main.window.decorView.withText("Bring") == null }
        // Checked on the server: the new note and the renamed one remain, and the deleted note is
        // gone.
        assertEquals(listOf("Parking", "Keys"), names("notes", "notes"))
        // The stored body is exactly the HTML given to the editor callback.
        assertEquals("<p>Use the back lot.</p>", org("notes").getJSONArray("notes").getJSONObject(0).getString("body"))
    }

    @Test
    fun documents() {
        val main = organize(1)
        main.see(s(R.string.no_docs))
        main.shown(R.id.fab).performClick()
        // Choosing a category in the fab's list starts the file picker that pickFile answers.
        choose("Forms")
        // A content:// address, as the system's document picker hands back.
        val picked = File(ctx.cacheDir, "downloads/picked/minutes.txt").apply { parentFile!!.mkdirs(); writeText("Minutes") }
        // The authority must match a FileProvider declared as packageName.files, or getUriForFile
        // throws.
        main.pickFile(FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", picked))
        main.see("minutes.txt")
        main.see("Forms")
        // Position 2 is a category without uploads yet, so the empty text returns; position 1
        // brings back the new upload.
        main.filter(2)
        main.see(s(R.string.no_docs))
        main.filter(1)
        main.tap("minutes.txt")
        choose(s(R.string.open_document))
        // Opening downloads the file, then starts an ACTION_VIEW intent; peek leaves that intent
        // queued for the next assertion.
        waitFor("viewer") { shadowOf(main).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("minutes.txt", shadowOf(main).nextStartedActivity.data!!.lastPathSegment)
        // The download lands in cacheDir/downloads under the document's file name, holding the
        // uploaded content.
        assertEquals("Minutes", File(ctx.cacheDir, "downloads/minutes.txt").readText())
        main.tap("minutes.txt")
        choose(s(R.string.share_public))
        main.see(s(R.string.public_badge))
        main.tap("minutes.txt")
        choose(s(R.string.copy_link))
        // After sharing, copy link puts a URL on the clipboard; fetching it with a plain URL read,
        // which sends no session token, must still return the content.
        val link = ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertEquals("Minutes", URL(link).readText())
        main.tap("minutes.txt")
        choose(s(R.string.move_category))
        choose("Training")
        // The filter still shows the old category, so moving the document removes its row from the
        // list.
        waitFor("moved") { main.window.decorView.withText("minutes.txt") == null }
        // The server now records category 2, the Training category chosen above.
        assertEquals(2, org("documents").getJSONArray("documents").getJSONObject(0).getInt("category_id"))
        main.filter(2)
        main.tap("minutes.txt")
        choose(s(R.string.delete))
        answer()
        main.see(s(R.string.no_docs))
        assertEquals(0, org("documents").getJSONArray("documents").length())
    }

    @Test
    fun categories() {
        signIn()
        // Uploads straight through the API into category 2, so that deleting that category later
        // has a document to move.
        Api.upload("/endpoints/ui/organize/index.php?tab=documents", "file", "rota.txt", "text/plain", file("rota.txt", "R"), listOf("category_id" to "2"))
        val main = organize(1)
        main.see("rota.txt")
        shadowOf(main).clickMenuItem(R.id.action_categories)
        // The categories screen runs inside a HostActivity started for a result.
        val host = main.follow<HostActivity>()
        host.see("Training")
        host.shown(R.id.fab).performClick()
        type("Rotas", "5")
        answer()
        host.see("Rotas")
        // Each category item carries its own edit and delete buttons, so the search stays inside
        // that item.
        host.item("Forms").withText(s(R.string.edit))!!.performClick()
        type("Papers")
        answer()
        host.see("Papers")
        host.item("Training").withText(s(R.string.delete))!!.performClick()
        // Deleting a category that still holds a document first asks where to move it, in a list
        // dialog.
        waitFor("move") { dialog().listView != null }
        choose(s(R.string.uncategorized))
        waitFor("gone") { host.window.decorView.withText("Training") == null }
        assertEquals(listOf("Papers", "Rotas"), names("document_categories", "categories", "name"))
        // Finishing the host by hand lets back deliver its result, and the documents tab then
        // reloads and shows the moved document as uncategorized.
        host.finish()
        main.back(host)
        main.see(s(R.string.uncategorized))
    }

    @Test
    fun events() {
        val main = organize(2)
        main.shown(R.id.fab).performClick()
        val add = main.follow<OrgEventEditActivity>()
        add.field(0).setText("Rehearsal")
        add.save("<p>Church</p>")
        main.back(add)
        main.see("Rehearsal")
        // Tapping an event already on the server opens its detail host, which lists linked notes
        // and uploads.
        main.tap("Lector training")
        val host = main.follow<HostActivity>()
        host.see(s(R.string.linked_notes))
        host.see("Bring")
        host.tap(s(R.string.upload_linked))
        // Answers the upload picker with a plain file Uri from filesDir.
        host.pickFile(Uri.fromFile(file("plan.pdf", "%PDF")))
        host.see("plan.pdf")
        host.tap(s(R.string.add_linked_note))
        val note = host.follow<NoteEditActivity>()
        note.field(0).setText("Chairs")
        // An empty body is accepted, while a missing title is refused, as refusals checks.
        note.save("")
        host.back(note)
        host.see("Chairs")
        shadowOf(host).clickMenuItem(R.id.action_edit)
        val edit = host.follow<OrgEventEditActivity>().ready()
        edit.field(0).setText("Training night")
        edit.save("<p>Hall</p>")
        host.back(edit)
        host.see("Training night")
        // Deleting the event from its menu closes the host, and the main list then reloads.
        shadowOf(host).clickMenuItem(R.id.action_delete)
        answer()
        waitFor("closed") { host.isFinishing }
        main.back(host)
        waitFor("list") { main.window.decorView.withText("Training night") == null }
        assertEquals(listOf("Rehearsal"), names("events", "events"))
        // The note created from the event outlives the event, and is listed ahead of the two notes
        // that were there from the start.
        assertEquals(listOf("Chairs", "Bring", "Key holders"), names("notes", "notes"))
    }

    @Test
    fun checklists() {
        val main = organize(3)
        // The starting checklist has one of its two items ticked.
        main.see(s(R.string.checklist_progress, 1, 2))
        main.shown(R.id.fab).performClick()
        type("Ushers")
        answer()
        main.see("Ushers")
        // A new checklist shows today's date in ISO form and a progress of 0 of 0.
        main.see(java.time.LocalDate.now().toString())
        main.see(s(R.string.checklist_progress, 0, 0))
    }

    /**
     * Encodes checklist 1 as its item names in server order, each with + appended when checked ==
     * 1, so one list comparison covers both order and ticks.
     */
    private fun items() = org("checklists&id=1").getJSONObject("checklist").getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it).run { getString("name") + if (getInt("checked") == 1) "+" else "" } } }

    @Test
    fun checklist() {
        val main = organize(3)
        main.tap("Training attendance")
        val host = main.follow<HostActivity>()
        host.tap("Guest reader")
        // Waits for both the on-screen progress and the server's item list, since the view and the
        // server update separately.
        waitFor("ticked") { host.texts().any { it.endsWith(s(R.string.checklist_progress, 2, 2)) } && "Guest reader+" in items() }
        host.shown(R.id.fab).performClick()
        type("apples")
        answer()
        host.see("apples")
        host.shown(R.id.fab).performClick()
        // The add dialog's neutral button leads to a list picker of people, instead of a typed
        // name.
        answer(AlertDialog.BUTTON_NEUTRAL)
        waitFor("picker") { dialog().window!!.decorView.tree().any { it is ListView } }
        choose("Cole, Clara")
        host.see("Cole, Clara")
        // Long-pressing a row opens its action list, used here for rename, move up and delete.
        host.row("Guest reader").performLongClick()
        choose(s(R.string.rename))
        type("Zoe")
        answer()
        host.see("Zoe")
        host.row("apples").performLongClick()
        choose(s(R.string.move_up))
        // From Baker, Ben+, Zoe+, apples, Cole, Clara, moving apples up swaps it with Zoe+; the
        // tick follows the item through its rename.
        waitFor("moved") { items() == listOf("Baker, Ben+", "apples", "Zoe+", "Cole, Clara") }
        host.row("Baker, Ben").performLongClick()
        choose(s(R.string.delete))
        waitFor("deleted") { host.window.decorView.withText("Baker, Ben") == null }
        shadowOf(host).clickMenuItem(R.id.action_sort_items)
        answer()
        // apples comes before Cole, Clara here, though 'a' sorts after 'C' by code point, so the
        // sort does not order by raw character codes.
        waitFor("sorted") { items() == listOf("apples", "Cole, Clara", "Zoe+") }
        shadowOf(host).clickMenuItem(R.id.action_add_active)
        answer()
        // Adding the active people takes the list from 3 to 6 items.
        waitFor("added") { items().size == 6 }
        host.see("Diaz, David")
        shadowOf(host).clickMenuItem(R.id.action_edit)
        type("Training night")
        answer()
        host.see("Training night")
        shadowOf(host).clickMenuItem(R.id.action_print)
        // Print opens a PDF through an ACTION_VIEW intent of type application/pdf.
        waitFor("pdf") { shadowOf(host).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("application/pdf", shadowOf(host).nextStartedActivity.type)
        shadowOf(host).clickMenuItem(R.id.action_delete)
        answer()
        waitFor("closed") { host.isFinishing }
        main.back(host)
        // With its only checklist deleted, the tab shows its empty text.
        main.see(s(R.string.no_checklists))
    }

    @Test
    fun refusals() {
        val main = organize(3)
        main.see("Training attendance")
        main.shown(R.id.fab).performClick()
        // Answering the add dialog with no name is refused with a toast and creates nothing.
        answer()
        assertEquals(s(R.string.err_required), toast())
        // Builds the note form directly from its intent, without the notes list, and saves it with
        // no title.
        val note = Robolectric.buildActivity(NoteEditActivity::class.java, NoteEditActivity.intent(ctx, 0, null)).setup().get()
        note.findViewById<View>(R.id.save).performClick()
        assertEquals(s(R.string.err_title), note.findViewById<android.widget.TextView>(R.id.status).text.toString())
        val cats = Robolectric.buildActivity(HostActivity::class.java, HostActivity.intent(ctx, "", CategoriesFragment::class.java)).setup().get()
        cats.see("Forms")
        cats.shown(R.id.fab).performClick()
        answer()
        assertEquals(s(R.string.err_required), toast())
        // The counts still match the starting data, so none of the refused saves reached the
        // server.
        assertEquals(1, names("checklists", "checklists").size)
        assertEquals(2, names("notes", "notes").size)
        assertEquals(2, names("document_categories", "categories", "name").size)
    }

    @Test
    fun failedTickReloads() {
        val main = organize(3)
        main.tap("Training attendance")
        val host = main.follow<HostActivity>()
        host.see("Guest reader")
        // Deletes item 2, the row tapped next, behind the screen's back, so the tick targets an id
        // the server no longer has.
        Api.call("/endpoints/ui/organize/index.php?tab=checklists", JSONObject().put("action", "delete_item").put("id", 2))
        host.tap("Guest reader")
        // On the not-found error the screen reloads, which drops the stale row, and the error is
        // shown as a toast.
        waitFor("reload") { host.window.decorView.withText("Guest reader") == null }
        assertEquals(s(R.string.err_not_found), ShadowToast.getTextOfLatestToast())
    }
}
