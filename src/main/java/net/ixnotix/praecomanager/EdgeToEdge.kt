package net.ixnotix.praecomanager

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Draws the activity behind the system bars. [top] is padded below the status bar and [bottom]
 * above the navigation bar; either defaults to the content view.
 */
fun Activity.applyEdgeToEdge(top: View? = null, bottom: View? = null) {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    val content = findViewById<View>(android.R.id.content)
    val t = top ?: content
    val b = bottom ?: content
    val top0 = t.paddingTop
    val bottom0 = b.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(content) { _, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        t.setPadding(t.paddingLeft, top0 + bars.top, t.paddingRight, t.paddingBottom)
        b.setPadding(b.paddingLeft, b.paddingTop, b.paddingRight, bottom0 + bars.bottom)
        insets
    }
}
