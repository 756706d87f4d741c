/*
 * Exercises the Lectors tab and the lector edit screen against the stub server, checking each
 * change both on screen and through the list endpoint the app reads. Helpers find fields by hint
 * and views by exact text, so the tests rely on the English strings. lectorsTab() and edit() block
 * until the roster rows or the form's save button appear, since loading runs as background work
 * posted back to the main looper. Dialog steps open with idle() and then answer(), which clicks a
 * button of the latest dialog.
 */
package net.ixnotix.praecomanager

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class LectorsTest : AppTest() {
    private val path = "/endpoints/ui/lectormanage/index.php"
    /**
     * Asks for inactive lectors and up to 1000 rows so that any lector, active or not, can be
     * looked up.
     */
    private fun lectors() = Parse.lectors(Api.get("$path?action=list&inactive=1&limit=1000")).lectors
    /**
     * Fails if the id is missing or listed twice.
     */
    private fun lector(id: Int) = lectors().single { it.id == id }

    private fun View.field(label: String) = all<EditText>().first { it.hint == label }
    /**
     * Unlike ShellTest.tap this neither waits nor climbs to a clickable holder; the failure
     * message names the missing text.
     */
    private fun View.tap(text: String) = checkNotNull(withText(text)) { text }.performClick()
    /**
     * A roster row is the person_root that contains the name; zero or two matches fail the test.
     */
    private fun View.row(name: String) = tree().single { it.id == R.id.person_root && it.withText(name) != null }
    private val Activity.root get() = window.decorView
    private fun Activity.save() = findViewById<View>(R.id.save).performClick()

    /** The signed-in shell on the Lectors tab, and the tab's view once its rows are in. */
    private fun lectorsTab(): Pair<MainActivity, View> {
        val main = shell(R.id.nav_lectors)
        // The shell tags each tab's fragment as "tab" followed by the menu item id.
        val tab = main.supportFragmentManager.findFragmentByTag("tab${R.id.nav_lectors}")!!.requireView()
        waitFor("roster") { names(tab).isNotEmpty() }
        return main to tab
    }

    private fun names(tab: View): List<String> {
        val list = tab.findViewById<RecyclerView>(R.id.list)
        // The RecyclerView binds no rows until it is measured and laid out, so names would come
        // back empty without this.
        list.layOut(1000, 4000)
        return list.tree().filter { it.id == R.id.person_name }.map { (it as TextView).text.toString() }
    }

    private fun edit(intent: Intent): LectorEditActivity {
        val a = open(intent) as LectorEditActivity
        // Checks visibility rather than isShown; the form counts as loaded once save is visible.
        waitFor("form") { a.findViewById<View>(R.id.save).visibility == View.VISIBLE }
        return a
    }
    /**
     * Signs in first, since the edit screen is opened directly rather than through the shell.
     */
    private fun edit(id: Int): LectorEditActivity { signIn(); return edit(LectorEditActivity.intent(ctx, id)) }

    @Test
    fun rosterSearchSortShowInactive() {
        signIn()
        // Saved before the tab opens, so the new lector is in the first load and sorts after the
        // four sample lectors.
        Api.postForm(path, listOf("action" to "save", "firstName" to "Zoe", "lastName" to "Zed", "sort" to "0"))
        val (main, tab) = lectorsTab()
        assertEquals(listOf("Anna Admin", "Ben Baker", "Clara Cole", "David Diaz", "Zoe Zed"), names(tab))
        assertTrue(tab.texts().containsAll(listOf("Regular", "Lectors\nUsername: ben")))
        tab.findViewById<EditText>(R.id.search).setText("cl")
        assertEquals(listOf("Clara Cole"), names(tab))
        tab.findViewById<EditText>(R.id.search).setText("nobody")
        assertEquals(emptyList<String>(), names(tab))
        // Search is applied as the text changes; a query with no hits shows the empty-state text
        // instead of rows.
        assertTrue(tab.texts().contains("No matches."))
        tab.findViewById<EditText>(R.id.search).setText("")
        shadowOf(main).clickMenuItem(R.id.action_sort)
        dialog().listView.performItemClick(null, 1, 1)
        // The second sort choice moves the lector saved with sort 0 to the top.
        assertEquals(listOf("Zoe Zed", "Anna Admin", "Ben Baker", "Clara Cole", "David Diaz"), names(tab))
        shadowOf(main).clickMenuItem(R.id.action_show_inactive)
        assertEquals("Eva Evans", names(tab).last())
        // Inactive lectors join the end of the list, drawn at 0.6 alpha.
        assertEquals(0.6f, tab.row("Eva Evans").alpha)
        tab.row("Ben Baker").performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(LectorEditActivity::class.java.name, started.component!!.className)
        // A row tap starts the edit screen with the lector's id as the "id" extra.
        assertEquals(2, started.getIntExtra("id", 0))
    }

    @Test
    fun addLectorWithTimeslotAndPassword() {
        val (main, tab) = lectorsTab()
        tab.findViewById<View>(R.id.fab).performClick()
        val a = edit(shadowOf(main).nextStartedActivity)
        val v = a.root
        v.field("First name").setText("Fay"); v.field("Last name").setText("Fox"); v.field("Username").setText("fay")
        v.field("Password").setText("short1"); v.field("Confirm password").setText("short2")
        a.save()
        // The mismatch is reported before length, and both checks run before anything is sent.
        assertEquals("The passwords don't match.", a.status())
        v.field("Confirm password").setText("short1")
        a.save()
        assertEquals("The password needs at least 8 characters.", a.status())
        v.field("Password").setText("longpass1"); v.field("Confirm password").setText("longpass1")
        v.tap("Saturday @ 5:00 PM\nFirst Reading | Vigil"); v.tap("Manager")
        a.save()
        // The e-mail section appears only once the lector exists, so seeing it together with the
        // toast marks a finished create.
        waitFor("saved") { ShadowToast.getTextOfLatestToast() == "Saved" && a.root.withText("Add e-mail address") != null }
        assertEquals("Edit lector", a.supportActionBar!!.title)
        val fay = lectors().single { it.username == "fay" }
        // The tapped Saturday vigil slot is stored as timeslot id 5.
        assertEquals("Fay Fox" to listOf(5), fay.name to fay.timeslotIds)
        // Logging in with the new password shows that the password was stored.
        assertEquals("Fay Fox", Api.login("fay", "longpass1").name)
    }

    @Test
    fun editLector() {
        val a = edit(2)
        a.root.tap("Sunday @ 8:00 AM\nFirst Reading")
        a.root.field("Phone").setText("555-0777")
        a.save()
        // A successful edit closes the screen with RESULT_OK.
        waitFor("closed") { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(listOf(4) to "555-0777", lector(2).let { it.timeslotIds to it.fields["phone1"] })
    }

    @Test
    fun editRules() {
        val a = edit(1)
        // Lector 1 is the signed-in manager, so turning off Manager asks for confirmation, and
        // cancelling keeps the screen open.
        a.root.tap("Manager")
        a.save(); idle()
        assertTrue(dialog().root().contains("You are removing your own manager rights. Continue?"))
        answer(BUTTON_NEGATIVE)
        assertFalse(a.isFinishing)
        a.root.field("First name").setText(""); a.root.field("Last name").setText("")
        // Tapping Manager again turns the right back on, so the save goes ahead without the
        // warning and the blank names are refused after background work.
        a.root.tap("Manager")
        a.save()
        waitFor("refused") { a.status().isNotEmpty() }
        assertEquals("This field is required.", a.status())
        // Neither attempt changed the stored lector.
        assertEquals("Anna Admin" to true, lector(1).let { it.name to it.manager })
    }
    private fun AlertDialog.root() = window!!.decorView.texts()

    @Test
    fun deactivateAndActivate() {
        var a = edit(4)
        assertEquals("Deactivate", a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_toggle).title)
        // The menu title shows the action the toggle will take; cancelling the confirmation leaves
        // the lector active.
        shadowOf(a).clickMenuItem(R.id.action_toggle); idle()
        assertTrue(dialog().root().contains("Deactivate David Diaz?"))
        answer(BUTTON_NEGATIVE)
        assertTrue(lector(4).active)
        shadowOf(a).clickMenuItem(R.id.action_toggle); idle()
        answer(BUTTON_POSITIVE)
        waitFor("closed") { a.isFinishing }
        assertFalse(lector(4).active)
        // Reopened with an intent built from the finished screen; the title now offers Activate.
        a = edit(LectorEditActivity.intent(a, 4))
        assertEquals("Activate", a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_toggle).title)
        shadowOf(a).clickMenuItem(R.id.action_toggle); idle()
        assertTrue(dialog().root().contains("Activate David Diaz?"))
        answer(BUTTON_POSITIVE)
        waitFor("closed") { a.isFinishing }
        assertTrue(lector(4).active)
    }

    @Test
    fun emails() {
        val a = edit(3)
        val v = a.root
        v.tap("Add e-mail address"); idle()
        answer(BUTTON_POSITIVE)
        // An empty address is refused at once, with no background work.
        assertEquals("Enter an e-mail address.", a.status())
        v.tap("Add e-mail address"); idle()
        dialog().window!!.decorView.field("E-mail").setText("bad")
        answer(BUTTON_POSITIVE)
        // A badly formed address is refused only after background work, hence the wait.
        waitFor("refused") { a.status().isNotEmpty() }
        assertEquals("Enter a valid e-mail address.", a.status())
        v.tap("Add e-mail address"); idle()
        dialog().window!!.decorView.run {
            field("E-mail").setText("c2@mail.example"); field("Label").setText("old")
            // Spinner position 2 is stored as type 3, shown as Bcc in the row text "address
            // (label) — type".
            all<Spinner>().single().setSelection(2)
        }
        answer(BUTTON_POSITIVE)
        waitFor("added") { v.withText("c2@mail.example (old) — Bcc") != null }
        val id = lector(3).emails.single { it.email == "c2@mail.example" }.also { assertEquals(3 to "old", it.type to it.note) }.id
        v.tap("c2@mail.example (old) — Bcc"); idle()
        dialog().window!!.decorView.field("E-mail").setText("c3@mail.example")
        answer(BUTTON_POSITIVE)
        waitFor("edited") { v.withText("c3@mail.example (old) — Bcc") != null }
        assertEquals("c3@mail.example", lector(3).emails.single { it.id == id }.email)
        v.tap("clara@mail.example — To"); idle()
        // On an existing address the neutral button deletes it.
        answer(BUTTON_NEUTRAL)
        waitFor("deleted") { v.withText("clara@mail.example — To") == null }
        assertEquals(listOf("cole.family@mail.example", "c3@mail.example"), lector(3).emails.map { it.email })
        // The screen reports RESULT_OK after changes even though it has not finished.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun notes() {
        val a = edit(3)
        val v = a.root
        v.tap("Add note"); idle()
        answer(BUTTON_POSITIVE)
        assertEquals("Enter a note.", a.status())
        v.tap("Add note"); idle()
        val d = dialog()
        d.window!!.decorView.run {
            field("Note").setText("Abroad")
            // The start date field opens a date picker above the note dialog.
            field("Start date").performClick()
        }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(2030, 0, 5); getButton(BUTTON_POSITIVE).performClick() }
        idle()
        // The note dialog is passed explicitly because the latest dialog is now the date picker.
        answer(BUTTON_POSITIVE, d)
        waitFor("added") { v.withText("Abroad\nFrom 2030-01-05") != null }
        val n = lector(3).notes.single { it.note == "Abroad" }
        assertEquals(listOf("2030-01-05", null, true), listOf(n.start, n.end, n.active))
        v.tap("Abroad\nFrom 2030-01-05"); idle()
        // Tapping Active switches the note off, and its row gains an Inactive line.
        dialog().window!!.decorView.run { field("Note").setText("Abroad again"); tap("Active") }
        answer(BUTTON_POSITIVE)
        waitFor("edited") { v.withText("Abroad again\nFrom 2030-01-05\nInactive") != null }
        assertFalse(lector(3).notes.single { it.id == n.id }.active)
        val away = v.all<TextView>().single { it.text.startsWith("Away on holiday\n") }
        away.performClick(); idle()
        answer(BUTTON_NEUTRAL)
        // The deleted note's view leaves the window once the list is rebuilt.
        waitFor("deleted") { !away.isAttachedToWindow }
        assertEquals(listOf("Abroad again"), lector(3).notes.map { it.note })
    }
}
