/*
 * Runs against a stub server that a test may stop and start again, so any later call has to follow
 * Api.baseUrl to the new instance. The error texts and time parsing are checked by calling the
 * functions directly, with no screen.
 */
package net.ixnotix.praecomanager

import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import praeco.stub.StubServer

/** Rules the screens rest on: the offline cache, session expiry, error texts and time decoding. */
class RulesTest : ShellTest() {

    @Test
    fun unreachableServerShowsTheSavedCopyButNeverMasksAnEndedSession() {
        val first = shell(R.id.nav_lectors)
        waitFor("roster") { first.find("Clara Cole") != null }
        // Stopping the server and forgetting the loaded data make the reopened shell fall back to
        // its saved copy instead of memory.
        server.stop()
        Repository.forgetLoaded()
        val offline = reopen(R.id.nav_lectors)
        waitFor("offline notice") { offline.texts().any { it.startsWith("Offline: showing data from") } }
        assertTrue(offline.find("Clara Cole") != null)

        // A fresh server has its own URL, so baseUrl must follow it before signing in again.
        server = StubServer.start(0)
        Api.baseUrl = server.url()
        signIn()
        // A forced load first succeeds with a valid token; after logout the same forced call must
        // throw SessionExpiredException rather than serve the saved copy.
        Repository.lectors(force = true)
        Api.logout(Session.getToken())
        assertTrue(runCatching { Repository.lectors(force = true) }.exceptionOrNull() is SessionExpiredException)
    }

    /** The shell again with the saved session. */
    private fun reopen(tab: Int) = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { it.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = tab }

    @Test
    fun errorTextsMatchTheCodeFirstThenTheMessage() {
        // Any IOException gives the no-connection text; the same first argument gives err_locked
        // with "locked" and err_time without it; an empty code falls back to err_save_failed, and
        // an unknown one is returned as it stands.
        assertEquals(s(R.string.no_connection), errorText(ctx, IOException("refused")))
        assertEquals(s(R.string.err_locked), errorText(ctx, ApiException("invalid_time", "locked")))
        assertEquals(s(R.string.err_server, 503), errorText(ctx, ApiException("server_error", "server_error", 503)))
        assertEquals(s(R.string.err_time), errorText(ctx, ApiException("invalid_time")))
        assertEquals(s(R.string.err_save_failed), errorText(ctx, ApiException("")))
        assertEquals("username_taken", errorText(ctx, ApiException("username_taken")))
    }

    @Test
    fun timesDecodeOnlyAsHourAndMinute() {
        // Both H:MM and HMM are accepted and padded to four digits, while a seconds part or hour
        // 24 gives null.
        assertEquals("1030", Parse.normalizeTime("10:30"))
        assertEquals("0915", Parse.normalizeTime("915"))
        assertNull(Parse.normalizeTime("10:30:00"))
        assertNull(Parse.normalizeTime("2460"))
        // A four-digit time becomes a 12-hour label, and other text passes through unchanged.
        assertEquals("4:30 PM", Parse.shiftTimeLabel("1630"))
        assertEquals("10:30:00", Parse.shiftTimeLabel("10:30:00"))
    }
}
