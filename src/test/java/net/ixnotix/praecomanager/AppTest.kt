package net.ixnotix.praecomanager

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import java.util.concurrent.ThreadPoolExecutor
import praeco.stub.StubServer

/** Base of the app's tests: a fresh stand-in server per test, the app pointed at it, no session. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
abstract class AppTest {
    lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer.start(0)
        Api.baseUrl = server.url()
        Session.clear()
        // FileProvider keeps its roots in a static cache, but each Robolectric test has its own cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Lets the screens' background work end against this test's server, so none reaches the next test. */
    @After
    fun stopServer() {
        val pool = Background::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(Background) as ThreadPoolExecutor
        waitFor("background work") { pool.activeCount == 0 && pool.queue.isEmpty() }
        server.stop()
    }

    /** Signs in as the sample manager, as LoginActivity does. */
    fun signIn(user: String = "manager", password: String = "manager123") {
        val s = Api.login(user, password)
        Session.save(s.token, s.userId, s.name)
    }

    /** Runs the main looper until [done] holds: background work posts its results there. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }
}

/** Every text shown under this view, in layout order. */
fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.ifEmpty { hint ?: "" }.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun Activity.texts(): List<String> = window.decorView.texts()

/** The first view under this one showing [text]. */
fun View.withText(text: String): View? = when {
    this is TextView && this.text.toString() == text && visibility == View.VISIBLE -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
}
