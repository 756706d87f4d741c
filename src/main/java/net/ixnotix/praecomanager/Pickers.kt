/*
 * Shows a filterable, optionally grouped pick list in a dialog, and builds roster options for it.
 * In pickFrom, fill rebuilds one shared row list of header strings and PickOption entries on each
 * search change. Both the adapter and the click listener read that list by position. Tapping an
 * option passes it to onPick. lectorOptions groups a roster and adds a selection that is missing
 * from it.
 */
package net.ixnotix.praecomanager

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

/**
 * Filterable picker. Optionally grouped: an option's group prepends a header row when it changes
 * between entries, so options should already be ordered by group.
 */
fun pickFrom(
    context: Context,
    title: CharSequence,
    options: List<PickOption>,
    onPick: (PickOption) -> Unit
) {
    val density = context.resources.displayMetrics.density
    // Converts dp to pixels, truncating; at density 2.5, dp(16) gives 40.
    fun dp(v: Int) = (v * density).toInt()

    val search = EditText(context).apply {
        hint = context.getString(R.string.search_name)
    }
    val list = ListView(context)
    // Shown rows mix String headers with PickOption rows; only options are tappable.
    val shown = ArrayList<Any>()
    val adapter = object : ArrayAdapter<Any>(context, android.R.layout.simple_list_item_1, shown) {
        // Disabling header rows keeps them from being tapped or selected.
        override fun isEnabled(position: Int) = shown[position] is PickOption
        override fun areAllItemsEnabled() = false
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent) as TextView
            val entry = shown[position]
            val isOption = entry is PickOption
            view.text = if (entry is PickOption) entry.label else entry.toString()
            view.setTypeface(null, if (isOption) Typeface.NORMAL else Typeface.BOLD)
            view.setTextColor(context.getColor(if (isOption) R.color.praeco_text else R.color.praeco_brown))
            return view
        }
    }
    list.adapter = adapter

    fun fill(query: String) {
        shown.clear()
        var currentGroup: String? = null
        for (option in options) {
            // Matching is a case-insensitive substring test on the label, so "ann" matches
            // "Joanna"; an empty query keeps every option.
            if (query.isNotEmpty() && !option.label.contains(query, ignoreCase = true)) continue
            // A header is added only when the group differs from the last one added: groups A, A,
            // B give headers before the first and third options. An option with no group adds no
            // header and leaves the tracked group unchanged.
            if (option.group != null && option.group != currentGroup) {
                currentGroup = option.group
                shown.add(option.group)
            }
            shown.add(option)
        }
        adapter.notifyDataSetChanged()
    }
    fill("")

    val content = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(8), dp(16), 0)
        addView(search)
        addView(list, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(360)
        ))
    }
    val dialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setView(content)
        .setNegativeButton(R.string.cancel, null)
        .create()
    list.setOnItemClickListener { _, _, position, _ ->
        (shown[position] as? PickOption)?.let(onPick)
        // The dialog closes after every list tap, once onPick has run.
        dialog.dismiss()
    }
    search.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        // The text is trimmed, so a query of only spaces shows the full list.
        override fun afterTextChanged(s: Editable?) = fill(s?.toString().orEmpty().trim())
    })
    dialog.show()
}

/**
 * Options for the roster dialogs: lectors grouped under their group (or the unassigned group),
 * in order of first appearance; a selected id not on the roster is appended under "Not on roster".
 */
fun Context.lectorOptions(
    lectors: List<PickableLector>,
    selectedId: Int?,
    selectedName: String?
): List<PickOption> {
    val unassigned = getString(R.string.unassigned_group)
    // groupBy keeps groups in order of first appearance, which puts each group's lectors together
    // as pickFrom needs.
    val byGroup = lectors.groupBy { it.group ?: unassigned }
    val options = byGroup.flatMap { (group, members) ->
        members.map { PickOption(it.id, it.name, group) }
    }.toMutableList()
    // A selected id missing from the roster is still offered; with no name or an empty one, id 42
    // is labelled "#42".
    if (selectedId != null && lectors.none { it.id == selectedId }) {
        options.add(
            PickOption(
                selectedId,
                selectedName?.takeIf { it.isNotEmpty() } ?: "#$selectedId",
                getString(R.string.not_on_roster)
            )
        )
    }
    return options
}
