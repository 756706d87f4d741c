package net.ixnotix.praecomanager

import android.content.Context
import android.text.Html
import android.view.View

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import java.text.DateFormat
import java.util.Date

/**
 * The notice shown above a list that came from the cache, or null when
 * [savedAt] is null.
 */
fun offlineNotice(context: Context, savedAt: Long?): Row.Notice? =
    savedAt?.let {
        Row.Notice(
            context.getString(
                R.string.offline_notice,
                DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM,
                    DateFormat.SHORT,
                    context.appLocale
                ).format(Date(it))
            )
        )
    }

/**
 * Reduces [html] to one plain line, cut to [limit] characters with an ellipsis.
 */
fun previewOf(html: String, limit: Int = 120): String {
    val flat = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).toString()
        .replace(Regex("[\\s\\uFFFC]+"), " ").trim()
    // With limit 120, a 130-character text becomes 119 characters plus "…", 120 in all. limit must
    // be at least 1, because take rejects a negative count.
    return if (flat.length > limit) flat.take(limit - 1) + "…" else flat
}

/** Fills a chip group with [actions], hiding it when there are none; each chip wires its own click. */
internal fun ChipGroup.setActions(actions: List<Action>) {
    // Chips are rebuilt from scratch, so a recycled group never keeps the previous row's chips.
    removeAllViews()
    visibility = if (actions.isEmpty()) View.GONE else View.VISIBLE
    actions.forEach { action ->
        addView(Chip(context).apply {
            text = action.label
            setOnClickListener { action.run() }
        })
    }
}
