/*
 * Covers the screens reached from the More tab: content pages, the settings hub with its forms and
 * lists, the profile and the log. Each change is checked through the stub server's endpoints.
 * more() opens a card and returns the screen it started. Forms are used only after ready() shows
 * their save button, and a successful save is awaited through the activity finishing. Rich editors
 * are booted before saving and answered after the save click, since the form reads their HTML
 * through the WebView's JavaScript callback.
 */
package net.ixnotix.praecomanager

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class MoreTest : ShellTest() {
    /**
     * Taps the card, then opens the activity it started.
     */
    private fun more(card: Int): Activity = shell(R.id.nav_more).run { tap(s(card)); next() }
    private fun Activity.spinners() = window.decorView.all<Spinner>().filter { it.isShown }
    private fun Activity.web() = window.decorView.all<WebView>().single()
    /**
     * Only a successful save finishes the form, so waiting on isFinishing also checks that the
     * save went through.
     */
    private fun Activity.saveAndWait() { findViewById<View>(R.id.save).performClick(); waitFor("saved") { isFinishing } }
    private fun settings() = JSONObject(Api.get("/endpoints/ui/conf/index.php")).getJSONObject("settings")
    private fun rows(path: String) = JSONObject(Api.get(path)).list("rows")
    /**
     * Inactive rows are included so that toggles and new rows can be checked.
     */
    private fun content(page: Int) = rows("/endpoints/ui/content/index.php?page=$page&includeInactive=1")
    private fun options(t: String) = rows("/endpoints/ui/options/index.php?table=$t&includeInactive=1")

    @Test
    fun contentPages() {
        val host = more(R.string.content_title)
        waitFor { host.find("Welcome") != null }
        // Spinner position 3 picks the page that content(4) reads.
        host.spinners()[0].setSelection(3)
        waitFor { host.find("Lector tips") != null }
        // Inactive entries stay hidden until Show inactive is chosen; the Activate tap then
        // reaches the hidden entry.
        assertNull(host.find("Old notice"))
        shadowOf(host).clickMenuItem(R.id.action_show_inactive)
        host.tap(s(R.string.activate))
        waitFor("toggled") { content(4).last().getInt("active") == 1 }
        host.findViewById<View>(R.id.fab).performClick()
        host.next().ready().run {
            findViewById<View>(R.id.save).performClick()
            // An empty title is refused before the editor is asked for its body.
            assertEquals(s(R.string.err_title), status())
            field(s(R.string.title_field)).setText("Parking")
            window.decorView.all<RichEditor>().single().boot()
            findViewById<View>(R.id.save).performClick()
            web().reply(JSONObject.quote("<p>Lot B</p>"))
            waitFor("added") { isFinishing }
        }
        assertEquals("<p>Lot B</p>", content(4).first { it.getString("name") == "Parking" }.getString("body"))
        host.tap("Lector tips")
        host.next().ready().run {
            field(s(R.string.title_field)).setText("Reader tips")
            // Booting with the existing body sets the baseline that the reply below is compared
            // against.
            window.decorView.all<RichEditor>().single().boot("<p>tip</p>")
            findViewById<View>(R.id.save).performClick()
            web().reply(JSONObject.quote("<p>tip</p>"))
            waitFor("edited") { isFinishing }
        }
        assertEquals("Reader tips", content(4).first { it.getInt("id") == 4 }.getString("name"))
    }

    @Test
    fun settingsFormsSaveOnlyChanges() {
        val hub = more(R.string.settings)
        // Taps a hub tile and returns its form once it is ready.
        fun open(tile: Int) = hub.run { tap(s(tile)); next() }.ready()
        open(R.string.settings_site).run {
            field(s(R.string.site_page_title)).setText("St. Test")
            // Spinner position 5 is the Europe/London time zone, as the expected settings show.
            spinners()[0].setSelection(5)
            saveAndWait()
        }
        // Takes a fresh read with the two expected values put in, so the comparison confirms what
        // the site form saved; the same string is later used to check that untouched forms change
        // nothing.
        val before = settings().put("pageTitle", "St. Test").put("timezone", "Europe/London").toString()
        assertEquals(before, settings().toString())
        for (tile in listOf(R.string.settings_security, R.string.settings_sending, R.string.settings_reminders, R.string.settings_coord))
            open(tile).run {
                // Each editor's baseline and reply are the same HTML, so it counts as unchanged
                // and the form reports no changes.
                val editors = window.decorView.all<RichEditor>().onEach { it.boot("<p>x</p>") }
                findViewById<View>(R.id.save).performClick()
                editors.forEach { it.all<WebView>().single().reply(JSONObject.quote("<p>x</p>")) }
                waitFor { isFinishing }
                assertEquals(s(R.string.no_changes), ShadowToast.getTextOfLatestToast())
            }
        assertEquals(before, settings().toString())
        open(R.string.settings_server).run {
            // The folder list fills in from background work, so the wait is for all five entries.
            waitFor("folders") { spinners().last().adapter.count == 5 }
            spinners().last().setSelection(0)
            findViewById<View>(R.id.save).performClick()
            // The first entry is refused, since a sent folder is required.
            assertEquals(s(R.string.server_sent_folder_required), status())
            spinners().last().setSelection(3)
            saveAndWait()
        }
        assertEquals("INBOX.Drafts", settings().getString("imap_sent_folder"))
    }

    @Test
    fun coloursRefuseBadValue() {
        val colours = more(R.string.settings).run { tap(s(R.string.settings_colors)); next() }.ready()
        val green = colours.field(s(R.string.color_background))
        // Five hex digits are refused on the form itself; six are accepted and stored in upper
        // case.
        green.setText("#12345")
        colours.findViewById<View>(R.id.save).performClick()
        assertEquals(s(R.string.color_invalid), colours.status())
        green.setText("#123abc")
        colours.saveAndWait()
        assertEquals("#123ABC", Repository.lookups(true).value.colors.first().values["boldBackground"])
    }

    @Test
    fun settingsListsViewAddEditToggle() {
        val hub = more(R.string.settings)
        // Opens a list tile and waits until the given text shows.
        fun list(tile: Int, shows: String) = hub.run { tap(s(tile)); next() }.also { a -> waitFor(shows) { a.find(shows) != null } }
        list(R.string.settings_availability, "Regular")
        list(R.string.settings_schedulenotes, "Please arrive 15 minutes early.")
        list(R.string.settings_rosternotes, "Swap shifts among yourselves and tell the office.")
        list(R.string.settings_timeslots, s(R.string.default_lector_line, "Ben Baker")).run {
            // Monday, then "None": a timeslot without a day.
            for (day in listOf(2, 0)) {
                findViewById<View>(R.id.fab).performClick()
                next().ready().run {
                    spinners()[0].setSelection(day)
                    // Together with the day spinner this yields a slot at 0700 in position 1.
                    spinners()[2].setSelection(1)
                    saveAndWait()
                }
            }
        }
        val slots = options("timeslots")
        // optInt's -1 default keeps the slot with a blank weekDay from matching the Monday check.
        assertTrue(slots.any { it.optInt("weekDay", -1) == 1 && it.getString("time") == "0700" && it.getInt("position") == 1 })
        assertTrue(slots.any { it.getString("weekDay") == "" })
        list(R.string.settings_positions, "First Reading").run {
            tap("First Reading")
            next().ready().run {
                field(s(R.string.name)).setText("")
                findViewById<View>(R.id.save).performClick()
                // A blank name is refused on the form itself.
                assertEquals(s(R.string.err_required), status())
                field(s(R.string.name)).setText("First Lesson")
                saveAndWait()
            }
        }
        assertEquals("First Lesson", options("position").first().getString("name"))
        list(R.string.settings_rostersections, "Youth").run {
            // Two sections are marked built-in; tapping one opens nothing.
            assertEquals(2, texts().count { it == s(R.string.built_in) })
            tap("Lectors")
            assertNull(shadowOf(this).nextStartedActivity)
            // Taps the first Deactivate shown, which leaves the third section inactive.
            tap(s(R.string.deactivate))
        }
        waitFor("toggled") { options("rostersections").map { it.getInt("active") } == listOf(1, 1, 0) }
    }

    @Test
    fun profileSavesDetailsAndLanguage() {
        val main = shell(R.id.nav_more)
        main.tap(s(R.string.my_profile))
        val p = main.next().ready()
        p.field(s(R.string.first_name)).setText("Anya")
        // Tapping this slot adds id 2 to the profile's slots, giving [1,2].
        p.tap("Sunday @ 8:00 AM\nFirst Reading")
        p.tap(s(R.string.add_email))
        p.window.decorView.all<TextInputLayout>().last { it.hint == s(R.string.email) }.editText!!.setText("anya@parish.example")
        // The last spinner is the language; position 2 is stored as language 2 and applied as
        // "de".
        p.spinners().last().setSelection(2)
        p.saveAndWait()
        assertEquals(Activity.RESULT_OK, shadowOf(p).resultCode)
        assertEquals("de", AppLanguage.getCode())
        // A freshly built shell shows the German label for the More tab.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Mehr", again.findViewById<BottomNavigationView>(R.id.bottom_nav).menu.findItem(R.id.nav_more).title)
        val user = JSONObject(Api.get("/endpoints/ui/user/config.php?op=read")).getJSONObject("user")
        assertEquals("Anya 2 [1,2]", "${user.getString("firstName")} ${user.getString("language")} ${user.getJSONArray("timeslot_ids")}")
        assertTrue(Api.get("/endpoints/ui/user/config.php?op=read").contains("anya@parish.example"))
    }

    @Test
    fun shortOrWrongPasswordIsRefused() {
        val p = shell(R.id.nav_more).run { tap(s(R.string.my_profile)); next() }.ready()
        p.field(s(R.string.current_password)).setText("wrong-one")
        p.field(s(R.string.new_password)).setText("short")
        p.findViewById<View>(R.id.save).performClick()
        // Length is checked on the form before the current password goes to the server.
        assertEquals(s(R.string.err_password_short), p.status())
        p.field(s(R.string.new_password)).setText("longenough1")
        p.findViewById<View>(R.id.save).performClick()
        waitFor { p.status().isNotEmpty() }
        // The server refuses the wrong current password after background work.
        assertEquals(s(R.string.err_current_wrong), p.status())
        // Logs in with the original password to show it still works.
        Api.login("manager", "manager123")
    }

    @Test
    fun logBrowseSearchFilterPage() {
        signIn()
        // With the earlier entries this gives 57 in the log, shown as two pages.
        repeat(55) { Api.call("/endpoints/ui/conf/index.php", JSONObject().put("name", "coord_email_note").put("value", "n$it")) }
        val log = more(R.string.log_title)
        fun shows(t: String) = waitFor(t) { log.find(t) != null }
        shows(s(R.string.log_page_info, 1, 2, 57))
        log.tap(s(R.string.log_older))
        shows(s(R.string.log_page_info, 2, 2, 57))
        // Of the values n0 to n54, "= n4" matches n4 and n40 to n49, eleven entries on one page.
        log.window.decorView.all<EditText>().single { it.hint == s(R.string.log_search) }.setText("= n4")
        // Moves the paused looper's clock 400 ms ahead so that delayed work posted by the search
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        shows(s(R.string.log_page_info, 1, 1, 11))
        shadowOf(log).clickMenuItem(R.id.action_filter)
        waitFor { log.find(s(R.string.log_action)) != null }
        // Position 1 of the action filter matches none of the entries, so the log shows its empty
        // text.
        dialog().window!!.decorView.all<Spinner>()[0].setSelection(1)
        answer()
        shows(s(R.string.log_empty))
    }
}
