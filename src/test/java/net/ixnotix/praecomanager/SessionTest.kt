/*
 * Robolectric tests of the sign-in flow between LoginActivity and MainActivity, run against the
 * `server` that AppTest provides. The helpers fill in and submit the login form, read the error
 * line, and take the next activity intent that was started. `status` asks the server whether a
 * token is still accepted. Each test drives real screens and then checks both the app's local
 * Session and the server's answer, so a sign-in or sign-out is verified on both sides.
 */
package net.ixnotix.praecomanager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

@Config(qualifiers = "w400dp-h2000dp")
class SessionTest : AppTest() {
    /**
     * With a null intent Robolectric supplies a default one. setup() takes the activity through
     * create, start, resume and visible before get() returns it, so its views are ready to use.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    private fun Activity.logIn(user: String, password: String) {
        findViewById<EditText>(R.id.username).setText(user)
        findViewById<EditText>(R.id.password).setText(password)
        findViewById<View>(R.id.login_button).performClick()
    }

    /**
     * Gives null while the error view is hidden, so null means "no error shown". The tests wait on
     * this value changing from null.
     */
    private fun Activity.error() = findViewById<TextView>(R.id.login_error).takeIf { it.isShown }?.text?.toString()

    /**
     * nextStartedActivity removes the intent it returns from the shadow's queue and gives null
     * once the queue is empty, so each call yields a different intent.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity

    /** The HTTP status the server gives [token] on a call that needs sign-in. */
    private fun status(token: String?) = (URL(server.url() + "/endpoints/ui/user/config.php?op=read").openConnection() as HttpURLConnection)
        .apply { setRequestProperty("Authorization", "Bearer $token") }.responseCode

    @Test
    fun signInThenReopenGoesStraightToShell() {
        val login = launch()
        // The padded username must still succeed, so this test depends on the input being trimmed
        // before it is sent.
        login.logIn(" manager ", "manager123")
        // Sign-in finishes asynchronously; the activity finishing is the signal that it succeeded.
        waitFor { login.isFinishing }
        // MainActivity is built from the intent LoginActivity started, as the app itself would
        // open it.
        val main = Robolectric.buildActivity(MainActivity::class.java, login.started()).setup().get()
        assertEquals("Schedule", main.supportActionBar!!.title)
        assertEquals(200, status(Session.getToken()))
        val again = launch()
        // A second login screen finishes at once and forwards to MainActivity, because the stored
        // session outlives the first activity.
        assertTrue(again.isFinishing)
        assertEquals(MainActivity::class.java.name, again.started().component!!.className)
    }

    @Test
    fun signInRefusals() {
        val login = launch()
        login.logIn("manager", "")
        // The empty password is checked without waitFor, so this refusal must be shown
        // synchronously, before any server call.
        assertEquals("Enter your username and password.", login.error())
        login.logIn("manager", "wrong")
        // The wrong-password refusal comes back from the server, so the test waits for the message
        // to appear.
        waitFor { login.error() != null }
        assertEquals("Wrong username or password.", login.error())
        assertTrue(login.findViewById<View>(R.id.login_button).isEnabled)
        assertNull(login.started())
        assertFalse(Session.isLoggedIn())
    }

    @Test
    fun unknownSessionReturnsToSignIn() {
        signIn()
        // Ending the token on the server leaves the local Session still holding it. MainActivity
        // must then find out from a rejected call.
        Api.logout(Session.getToken())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.isFinishing }
        val intent = main.started()
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        assertFalse(Session.isLoggedIn())
        // The intent MainActivity started carries the reason, so opening LoginActivity with it
        // shows the expiry message.
        assertEquals("Your session has expired. Please sign in again.", launch(intent).error())
    }

    @Test
    fun logOutFromMoreEndsServerSession() {
        val main = shell(R.id.nav_more)
        val token = Session.getToken()
        waitFor { main.window.decorView.withText("Sign out") != null }
        // Walks up from the matched text view through its parents to the first view with a click
        // listener, because the label itself may not be clickable. first() throws if no ancestor
        // has one.
        generateSequence(main.window.decorView.withText("Sign out")) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        assertEquals("Sign out now?", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        answer()
        waitFor { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, main.started().component!!.className)
        assertFalse(Session.isLoggedIn())
        // The server may end the token after the app has already finished, so this polls until the
        // old token gets 401.
        waitFor("token ended") { status(token) == 401 }
    }

    @Test
    fun privacyPolicyOpensInBrowser() {
        val login = launch()
        login.findViewById<View>(R.id.privacy_link).performClick()
        val view = login.started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse(net.ixnotix.praecomanager.Config.PRIVACY_URL), view.data)
        // With checkActivities(true), startActivity throws ActivityNotFoundException when nothing
        // resolves the intent. The second click therefore has no browser and must produce the
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        login.findViewById<View>(R.id.privacy_link).performClick()
        assertEquals("No browser found.", ShadowToast.getTextOfLatestToast())
    }
}
