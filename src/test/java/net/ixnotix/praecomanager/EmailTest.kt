/*
 * Drives the e-mail tab of the signed-in shell against the stub server: composing with the address
 * book, tags, attachments and the rich editor, reading the inbox, and checking what reached the
 * server's outbox. Each test acts through taps and field edits, then waits on the main looper,
 * because background work posts its results there. The rich editor's WebView loads no real page
 * under Robolectric, so a test boots it and answers its JavaScript callbacks in order. A save
 * click asks the editor for its HTML, so a reply must follow the click before the send dialog can
 * be answered.
 */
package net.ixnotix.praecomanager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream

class EmailTest : ShellTest() {
    /**
     * Selects the tab at index 1 and returns only once the sender line, built from the server's
     * configured sender, shows, so callers start on a filled-in form.
     */
    private fun compose(): MainActivity = shell(R.id.nav_email).also { m ->
        m.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        waitFor { m.find(s(R.string.email_from, "St. Example Lector Schedule <schedule@parish.example>")) != null }
    }

    /** Picks a file in the system picker's place. */
    private fun upload(m: Activity, name: String) {
        // Only the URI's stream matters: the shadow resolver serves the five bytes of "hello",
        // which is why the attachment later reads "(5 B)".
        val file = Uri.parse("content://docs/$name")
        shadowOf(ctx.contentResolver).registerInputStream(file, ByteArrayInputStream("hello".toByteArray()))
        m.tap(s(R.string.upload_file))
        // No picker is shown; the result is handed back for whatever intent the tap started for
        // result, so the tap has to come first.
        shadowOf(m).receiveResult(shadowOf(m).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
    }

    @Test
    fun composeAndSendPerLector() {
        val m = compose()
        m.tap(s(R.string.address_book))
        m.tap(s(R.string.add_default))
        // Confirms the add-defaults dialog; the To box then holds the three default addresses.
        answer()
        assertEquals("anna@parish.example, ben@mail.example, clara@mail.example", m.field(s(R.string.email_to)).text.toString())
        val editor = m.window.decorView.all<RichEditor>().single()
        // Booting first lets the insert-tag step reach the page.
        editor.boot()
        m.tap(s(R.string.insert_tag))
        // Picks the first tag, which the editor passes on as an insertText call.
        dialog().listView.performItemClick(null, 0, 0)
        val web = editor.all<WebView>().single()
        assertEquals("insertText(\"##name##\")", shadowOf(web).lastEvaluatedJavascript)
        m.tap(s(R.string.add_schedule_attachment))
        m.tap(s(R.string.export_pdf))
        answer()
        upload(m, "notes.txt")
        waitFor("upload") { m.find(s(R.string.remove_item, "notes.txt (5 B)")) != null }
        // Per-lector sending makes ##name## in subject and body become each recipient's name.
        m.tap(s(R.string.lector_tags))
        m.field(s(R.string.subject)).setText("Hi ##name##")
        m.findViewById<View>(R.id.save).performClick()
        // The save click asked for the body; this reply supplies it as the baseline text.
        web.reply(JSONObject.quote("<p>Dear ##name##</p>"))
        answer()
        waitFor("sent") { m.find(s(R.string.email_sent_saved_to, "INBOX.Sent")) != null }
        // Per-lector sending leaves five entries in the outbox.
        assertEquals(5, server.outbox().size)
        val ben = server.outbox().first { it.getString("to") == "ben@mail.example" }
        assertEquals("Hi Ben Baker", ben.getString("subject"))
        assertTrue(ben.getString("html").startsWith("<p>Dear Ben Baker</p>"))
        // The schedule PDF and the uploaded notes file.
        assertEquals(2, ben.getJSONArray("attachments").length())
    }

    @Test
    fun sendWithoutRecipientIsRefused() {
        val m = compose()
        m.findViewById<View>(R.id.save).performClick()
        // A condition that is already true only idles the looper once, letting the refusal show.
        waitFor { true }
        assertEquals(s(R.string.err_no_recipient), m.findViewById<TextView>(R.id.status).text.toString())
        assertTrue(ShadowDialog.getLatestDialog() == null && server.outbox().isEmpty())
    }

    @Test
    fun inboxPagesSortsFoldersAndReads() {
        signIn()
        // 26 messages on top of those already there give 28 in all; at 25 a page, the second page
        // shows 26 to 28.
        repeat(26) { Api.postForm("/endpoints/ui/email/send.php", listOf("to" to "schedule@parish.example", "subject" to "Note $it")) }
        val m = shell(R.id.nav_email)
        m.tap(s(R.string.next))
        waitFor { m.find(s(R.string.inbox_showing, 26, 28, 28)) != null }
        // Indexes only spinners that are shown, so position 0 is the folder picker and 1 the sort
        // order.
        fun spinner(i: Int) = m.window.decorView.all<Spinner>().filter { it.isShown }[i]
        spinner(1).setSelection(1)
        waitFor("oldest") { m.find(s(R.string.inbox_showing, 1, 25, 28)) != null }
        // The first row after the paging line is the oldest message, the one opened next.
        assertEquals("Swap for Sunday?", m.texts().dropWhile { it != s(R.string.inbox_showing, 1, 25, 28) }[1])
        m.tap("Swap for Sunday?")
        val msg = m.next()
        val head = msg.findViewById<TextView>(R.id.message_head)
        waitFor { head.text.contains(s(R.string.inbox_from, "Ben Baker <ben@mail.example>")) }
        val web = msg.window.decorView.all<WebView>().single()
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("Could someone take my 8:00 slot?"))
        // Remote images start blocked; the menu item lifts the block for this message.
        assertTrue(web.settings.blockNetworkImage)
        shadowOf(msg).clickMenuItem(R.id.action_load_images)
        assertTrue(!web.settings.blockNetworkImage)
        spinner(0).setSelection(2)
        waitFor("drafts") { m.find(s(R.string.inbox_empty)) != null }
    }

    @Test
    fun bccAllThenDefaultsReturnsForcedLectorsToTheirRoles() {
        val m = compose()
        // To, Cc and Bcc in that order, matching the expected list below.
        fun boxes() = listOf(R.string.email_to, R.string.email_cc, R.string.email_bcc).map { m.field(s(it)).text.toString() }
        m.tap(s(R.string.address_book))
        m.tap(s(R.string.bcc_all))
        answer()
        // Bcc typed by hand after "BCC all" is the user's own placing: defaults leave it alone.
        m.field(s(R.string.email_bcc)).setText("ben@mail.example")
        m.tap(s(R.string.address_book))
        m.tap(s(R.string.add_default))
        answer()
        assertEquals("ben@mail.example, david@mail.example", boxes()[2])
        m.tap(s(R.string.address_book))
        m.tap(s(R.string.bcc_all))
        m.tap(s(R.string.add_default))
        answer()
        val boxes = boxes()
        assertEquals(listOf("schedule@parish.example, anna@parish.example, ben@mail.example, clara@mail.example",
            "cole.family@mail.example", "david@mail.example"), boxes)
    }

    @Test
    fun refusedUploadAndPartialSendKeepTheDraft() {
        val m = compose()
        // The .exe upload is refused by type and only sets the status line.
        upload(m, "run.exe")
        waitFor { m.status() == s(R.string.err_file_type) }
        val editor = m.window.decorView.all<RichEditor>().single().apply { boot() }
        m.field(s(R.string.email_to)).setText("ben@mail.example, nobody")
        m.findViewById<View>(R.id.save).performClick()
        editor.all<WebView>().single().reply(JSONObject.quote("<p>Hi</p>"))
        answer()
        // One address sent, one refused, so the partial dialog counts 1 and 1; its neutral button
        // shows the refusal.
        waitFor("partial") { m.find(s(R.string.email_partial, 1, 1)) != null }
        answer(AlertDialog.BUTTON_NEUTRAL)
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.startsWith("Invalid address refused: nobody"))
        // The draft keeps both addresses so the user can correct them.
        assertEquals("ben@mail.example, nobody", m.field(s(R.string.email_to)).text.toString())
    }
}
