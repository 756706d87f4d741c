/*
 * Runs the signed-in app: a bottom navigation bar switches between five tab fragments. Each
 * fragment is added once under a tag built from its menu id and is then only hidden or shown, so
 * it keeps its state. Each switch also sets the toolbar title and rebuilds the options menu,
 * letting the front tab add and handle items before the shell's profile and logout items. A fresh
 * start reads the user's language from the site, and recreates the activity if that changes the
 * app language. Logout, or having no session, clears the task and opens LoginActivity.
 */
package net.ixnotix.praecomanager

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/** The signed-in shell: a bottom nav over the four work areas plus More. */
class MainActivity : LocalizedActivity() {

    private lateinit var nav: BottomNavigationView
    private var leaving = false

    /** Handed the profile result; recreating re-localizes the whole shell. */
    private val profileEditor: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) recreate()
        }

    // ---- Lifecycle ----

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session, head back to sign-in.
        if (!Session.isLoggedIn()) return goToLogin(expired = false)

        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        nav = findViewById(R.id.bottom_nav)
        applyEdgeToEdge(findViewById<View>(R.id.toolbar), nav)

        nav.setOnItemSelectedListener {
            showTab(it.itemId)
            true
        }

        // A null bundle means a fresh start. If setting selectedItemId also fires the listener,
        // the second showTab finds the tagged fragment and only shows it, so no duplicate tab is
        // added.
        if (savedInstanceState == null) {
            nav.selectedItemId = R.id.nav_schedule
            showTab(R.id.nav_schedule)
            // Mirror the language set on the site, once per launch.
            followSiteLanguage()
        } else {
            // Rotation / relaunch: the fragments survived, but the title
            // didn't - put it back here so the Toolbar and the nav agree.
            supportActionBar?.setTitle(titleFor(nav.selectedItemId))
        }
    }

    // ---- Tabs ----

    /** Shows the tab for [itemId], keeping each already-visited tab's state. */
    private fun showTab(itemId: Int) {
        val tx = supportFragmentManager.beginTransaction()
        // Hides every fragment the manager holds, not only tab fragments, so at most the chosen
        // tab is visible afterwards.
        for (fragment in supportFragmentManager.fragments) tx.hide(fragment)

        // The tag is the only link between a menu id and its fragment; an id of 7 gives "tab7",
        // which currentTab looks up again later.
        val tag = tag(itemId)
        val existing = supportFragmentManager.findFragmentByTag(tag)
        if (existing != null) {
            tx.show(existing)
        } else {
            tx.add(R.id.content, newTab(itemId), tag)
        }
        // The commit runs synchronously so that currentTab already finds the new fragment when the
        // menu is rebuilt just below.
        tx.commitNow()

        supportActionBar?.setTitle(titleFor(itemId))
        // The menu is built from whichever fragment is in front.
        invalidateOptionsMenu()
    }

    private fun tag(itemId: Int): String = "tab$itemId"

    /**
     * Any id not listed falls back to the schedule tab, matching the fallback in titleFor.
     */
    private fun newTab(itemId: Int): Fragment = when (itemId) {
        R.id.nav_lectors -> LectorsFragment()
        R.id.nav_organize -> OrganizeFragment()
        R.id.nav_email -> EmailFragment()
        R.id.nav_more -> MoreFragment()
        else -> ScheduleFragment()
    }

    private fun titleFor(itemId: Int): Int = when (itemId) {
        R.id.nav_lectors -> R.string.tab_lectors
        R.id.nav_organize -> R.string.tab_organize
        R.id.nav_email -> R.string.tab_email
        R.id.nav_more -> R.string.tab_more
        else -> R.string.tab_schedule
    }

    /**
     * Null until the selected tab's fragment has been added.
     */
    private val currentTab: Fragment?
        get() = supportFragmentManager.findFragmentByTag(tag(nav.selectedItemId))

    // ---- Site language ----

    /**
     * Applies the language the site reports for the user and only relocalizes
     * when that actually changes something.
     */
    private fun followSiteLanguage() {
        // recreate runs only when AppLanguage.apply reports a change and the activity isn't
        // finishing; a failed read hands apply null through getOrNull.
        Background.run({ Parse.languageCode(Api.get("${Config.USER_PATH}?op=read")) }) { lang ->
            if (AppLanguage.apply(lang.getOrNull()) && !isFinishing) recreate()
        }
    }

    // ---- Options menu: shell items, plus whatever the current tab adds ----

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        (currentTab as? ScreenMenu)?.onCreateScreenMenu(menu, menuInflater)
        // The tab's own items are added before the shell's profile and logout items.
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The front tab gets the first chance at each item, and the shell's items are handled only
        // when it doesn't return true.
        if ((currentTab as? ScreenMenu)?.onScreenMenuItem(item.itemId) == true) return true
        return when (item.itemId) {
            R.id.action_profile -> { openProfile(); true }
            R.id.action_logout -> { confirmLogout(); true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /** Opens the profile editor; a changed language comes back as OK. */
    fun openProfile() =
        profileEditor.launch(Intent(this, ProfileActivity::class.java))

    fun confirmLogout() {
        AlertDialog.Builder(this)
            .setMessage(R.string.log_out_confirm)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.log_out) { _, _ ->
                val token = Session.getToken()
                Background.run({ Api.logout(token) }) { } // best effort; the session is cleared regardless
                // The local session is cleared at once, without waiting for the server's reply.
                Session.clear()
                goToLogin(expired = false)
            }
            .show()
    }

    /** Clears the task and returns to sign-in; only a real expiry is flagged. */
    private fun goToLogin(expired: Boolean) {
        leaving = true
        // NEW_TASK with CLEAR_TASK drops this activity and its back stack, so Back from sign-in
        // can't return to the shell.
        startActivity(
            Intent(this, LoginActivity::class.java)
                .putExtra(LoginActivity.EXTRA_EXPIRED, expired)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }
}
