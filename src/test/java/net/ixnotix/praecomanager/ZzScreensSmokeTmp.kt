package net.ixnotix.praecomanager

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

class ZzScreensSmokeTmp : AppTest() {
    private fun <A : Activity> open(cls: Class<A>, intent: Intent, what: String, wait: (A) -> Boolean): A {
        val a = Robolectric.buildActivity(cls, intent).setup().get()
        runCatching { waitFor(what) { wait(a) } }.onFailure { println("!! $it") }
        println("== $what: " + a.texts().filter { it.isNotBlank() }.take(60).joinToString(" | "))
        return a
    }
    private fun Activity.edit(label: String, text: String) {
        val v = window.decorView.withText(label)
        println("   edit $label -> $v")
    }
    private fun Activity.inputs(): List<EditText> {
        val out = mutableListOf<EditText>()
        fun walk(v: android.view.View) { if (v is EditText) out += v; if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(window.decorView); return out
    }

    @Test
    fun screens() {
        signIn()
        val ctx = RuntimeEnvironment.getApplication()
        // profile: change first name and language
        var p = open(ProfileActivity::class.java, Intent(ctx, ProfileActivity::class.java), "Profile") { it.texts().size > 15 }
        p.inputs().first { it.text.toString() == "Anna" }.setText("Anya")
        p.findViewById<TextView>(R.id.save).performClick()
        waitFor("profile saved") { p.isFinishing || p.findViewById<TextView>(R.id.status).text.isNotEmpty() }
        println("   status=" + p.findViewById<TextView>(R.id.status).text + " finishing=" + p.isFinishing + " result=" + shadowOf(p).resultCode + " name=" + Session.getDisplayName())
        p = open(ProfileActivity::class.java, Intent(ctx, ProfileActivity::class.java), "Profile again") { it.texts().size > 15 }
        run {
            val spinners = mutableListOf<android.widget.Spinner>()
            fun walk(v: android.view.View) { if (v is android.widget.Spinner) spinners += v; if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
            walk(p.window.decorView)
            val lang = spinners.last()
            println("   langs=" + (0 until lang.adapter.count).map { lang.adapter.getItem(it) } + " sel=" + lang.selectedItemPosition + " code=" + AppLanguage.getCode())
            lang.setSelection(if (lang.selectedItemPosition == 1) 2 else 1)
            p.findViewById<TextView>(R.id.save).performClick()
            waitFor("profile saved 2") { p.isFinishing || p.findViewById<TextView>(R.id.status).text.isNotEmpty() }
            println("   status=" + p.findViewById<TextView>(R.id.status).text + " finishing=" + p.isFinishing + " result=" + shadowOf(p).resultCode + " code=" + AppLanguage.getCode())
            p = open(ProfileActivity::class.java, Intent(ctx, ProfileActivity::class.java), "Profile 3") { it.texts().size > 15 }
            val ins = p.inputs(); ins[ins.size - 2].setText("x"); ins.last().setText("short")
            p.findViewById<TextView>(R.id.save).performClick(); shadowOf(android.os.Looper.getMainLooper()).idle()
            println("   pw status=" + p.findViewById<TextView>(R.id.status).text)
            ins.last().setText("longenough1")
            p.findViewById<TextView>(R.id.save).performClick()
            waitFor("pw") { p.isFinishing || p.findViewById<TextView>(R.id.status).text.isNotEmpty() }
            println("   pw status=" + p.findViewById<TextView>(R.id.status).text)
        }
        // password too short
        val pws = p.inputs()
        p.findViewById<TextView>(R.id.save).performClick(); shadowOf(android.os.Looper.getMainLooper()).idle()
        // day note add
        val d = open(DayNoteEditActivity::class.java, DayNoteEditActivity.intent(ctx, LocalDate.now(), null), "DayNote") { it.texts().size > 5 }
        d.findViewById<TextView>(R.id.save).performClick(); shadowOf(android.os.Looper.getMainLooper()).idle()
        println("   status=" + d.findViewById<TextView>(R.id.status).text)
        // colors: bad value
        val c = open(ColorsActivity::class.java, Intent(ctx, ColorsActivity::class.java), "Colors") { it.texts().size > 8 }
        c.inputs().first().setText("#12345")
        c.findViewById<TextView>(R.id.save).performClick(); shadowOf(android.os.Looper.getMainLooper()).idle()
        println("   status=" + c.findViewById<TextView>(R.id.status).text)
        c.inputs().first().setText("#123456")
        c.findViewById<TextView>(R.id.save).performClick()
        waitFor("colors saved") { c.isFinishing }
        println("   colors after: " + Repository.lookups(true).value.colors.first())
    }
}
