package net.ixnotix.praecomanager

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import java.time.YearMonth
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
        AppLanguage.apply(s.languageCode)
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

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The signed-in shell on [tab]. */
    fun shell(tab: Int): MainActivity {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = tab
        return main
    }

    @Suppress("UNCHECKED_CAST")
    fun open(i: Intent): Activity =
        Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup().get()

    /** The screen the app started last. */
    fun Activity.next(): Activity = open(shadowOf(this).nextStartedActivity)

    /** Waits until the form's save button shows. */
    fun <A : Activity> A.ready(): A = apply { waitFor("form") { findViewById<View>(R.id.save).isShown } }

    fun answer(button: Int = AlertDialog.BUTTON_POSITIVE, d: AlertDialog = dialog()) { d.getButton(button).performClick(); idle() }
}

/** Helpers for screens reached from the shell's tabs, worked as a user would. */
@Config(qualifiers = "w400dp-h4000dp")
abstract class ShellTest : AppTest() {
    /** What shows [text] on top: in the open dialog, else on this screen. */
    fun Activity.find(text: String): View? {
        val root = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: window.decorView
        root.layOut(1200, 16000)
        return root.withText(text)
    }

    /** Taps what shows [text] (or its clickable holder) once it appears. */
    fun Activity.tap(text: String) {
        waitFor(text) { find(text) != null }
        find(text)!!.holder().performClick()
        idle()
    }

    /** Answers the rich editor's page in the host's place: page loaded, startEditor, setHtml, then [html] as the baseline. */
    fun WebView.reply(vararg answers: String) = answers.forEach { shadowOf(this).lastEvaluatedJavascriptCallback.onReceiveValue(it) }
    fun RichEditor.boot(html: String = "") {
        val web = all<WebView>().single()
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        web.reply("null", "null", JSONObject.quote(html))
    }
}

val ctx get() = RuntimeEnvironment.getApplication()
fun s(id: Int, vararg a: Any): String = ctx.getString(id, *a)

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

fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())
inline fun <reified V : View> View.all(): List<V> = tree().filterIsInstance<V>()

/** This view, or the nearest holder of it that takes taps. */
fun View.holder(): View { var v = this; while (!v.isClickable) v = v.parent as View; return v }

fun View.layOut(w: Int, h: Int) {
    measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
    layout(0, 0, w, h)
}

fun Activity.field(label: String): EditText = window.decorView.all<TextInputLayout>().first { it.hint == label }.editText!!
fun Activity.status() = findViewById<TextView>(R.id.status).text.toString()
fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun JSONObject.list(key: String) = getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
fun calendar(m: YearMonth) = JSONObject(Api.get("/endpoints/ui/cal/index.php?op=calendar&calmonth=%02d%02d".format(m.monthValue, m.year % 100)))
