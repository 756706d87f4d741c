/*
 * Turns a list of Row values into views for a RecyclerView. Each Row subtype is tied to one layout
 * resource, and that layout id is also used as the view type. onCreateViewHolder inflates whatever
 * id getItemViewType returned, and onBindViewHolder fills the inflated views from the row. Holders
 * are recycled across rows of the same type, so every bind resets each visibility, colour, alpha
 * and listener it touches. Otherwise state from an earlier row would leak into the next one.
 */
package net.ixnotix.praecomanager

import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.chip.ChipGroup

import java.time.LocalDate

/**
 * Renders a list of [Row]s, inflating a different layout per row type.
 */
class RowAdapter : RecyclerView.Adapter<RowAdapter.Holder>() {

    /**
     * Only submit replaces the list, so the adapter never sees a list change without a matching
     * redraw.
     */
    var rows: List<Row> = emptyList()
        private set

    fun submit(newRows: List<Row>) {
        rows = newRows
        // There is no diffing, so every visible row is rebound; any new list, even a completely
        // different one, is accepted as is.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    /**
     * Returning the layout id means adding a Row subtype needs a branch here and in
     * onBindViewHolder, but nothing in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is Row.Title -> R.layout.row_title
        is Row.Notice -> R.layout.row_notice
        is Row.DayHeader -> R.layout.row_day
        is Row.MassHead -> R.layout.row_mass
        is Row.SectionHead -> R.layout.row_section
        is Row.Message -> R.layout.row_message
        is Row.Rich -> R.layout.row_rich
        is Row.Buttons -> R.layout.row_buttons
        is Row.Card -> R.layout.row_card
        is Row.Person -> R.layout.row_person
        is Row.Check -> R.layout.row_check
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val v = holder.itemView
        when (val row = rows[position]) {
            is Row.Title -> {
                v.text(R.id.title).text = row.title
                v.text(R.id.subtitle).setOrHide(row.subtitle)
            }
            is Row.Notice -> v.text(R.id.notice).text = row.text
            is Row.DayHeader -> {
                // The date is compared with the device's date at bind time, so a row for the
                // current day reads as "<today string> · <formatted date>".
                val today = row.date == LocalDate.now()
                val date = row.date.format(dateFormat(v.context, R.string.format_day_long))
                    .capitalized(v.context.appLocale)
                v.text(R.id.day_date).text =
                    if (today) "${v.context.getString(R.string.today)} · $date" else date
                v.text(R.id.day_feast).setOrHide(row.feast)
                v.findViewById<View>(R.id.day_bar)
                    .setBackgroundColor(LiturgicalColors.accent(row.colorClass))
                v.findViewById<View>(R.id.day_root)
                    .setBackgroundColor(LiturgicalColors.tint(row.colorClass))
            }
            is Row.MassHead -> v.text(R.id.mass).text = row.text
            is Row.SectionHead -> v.text(R.id.section).text = row.text
            is Row.Message -> v.text(R.id.message).text = row.text
            is Row.Rich -> {
                @Suppress("DEPRECATION")
                v.text(R.id.rich).text = Html.fromHtml(row.html, Html.FROM_HTML_MODE_COMPACT)
                // Without this movement method, links in the rendered HTML would show but not
                // respond to taps.
                v.text(R.id.rich).movementMethod = LinkMovementMethod.getInstance()
            }
            is Row.Buttons -> v.findViewById<ChipGroup>(R.id.buttons).setActions(row.actions)
            is Row.Card -> {
                v.text(R.id.card_title).text = row.title
                v.text(R.id.card_badge).setOrHide(row.badge)
                v.text(R.id.card_subtitle).setOrHide(row.subtitle)
                v.text(R.id.card_detail).setOrHide(row.detail)
                v.text(R.id.card_title).setTextColor(
                    ContextCompat.getColor(
                        v.context,
                        if (row.warn) R.color.praeco_error else R.color.praeco_text
                    )
                )
                v.findViewById<ChipGroup>(R.id.card_actions).setActions(row.actions)
                val card = v.findViewById<View>(R.id.card)
                card.setBackgroundResource(
                    if (row.highlight) R.drawable.bg_card_highlight else R.drawable.bg_card
                )
                // Dimmed cards are drawn at 60% opacity and others at full, so a recycled card
                // never keeps an earlier row's dimming.
                card.alpha = if (row.dim) 0.6f else 1f
                card.isClickable = row.onClick != null
                // Passing null when the row has no handler clears a listener left over from an
                // earlier bind of this recycled view.
                card.setOnClickListener(row.onClick?.let { click -> View.OnClickListener { click() } })
                // Returning true consumes the long press, so no ordinary click fires after it.
                card.setOnLongClickListener(row.onLongClick?.let { long -> View.OnLongClickListener { long(); true } })
            }
            is Row.Person -> {
                v.text(R.id.person_name).text = row.name
                // The image for imageUrl is loaded into the photo view by Images.load on every
                // bind.
                Images.load(v.findViewById<ImageView>(R.id.person_photo), row.imageUrl)
                v.text(R.id.person_avail).setOrHide(row.pill)
                v.text(R.id.person_details).setOrHide(row.details)
                v.findViewById<View>(R.id.person_root).alpha = if (row.dim) 0.6f else 1f
                v.findViewById<View>(R.id.person_root).setOnClickListener { row.onClick() }
            }
            is Row.Check -> {
                v.text(R.id.check_text).text = row.text
                val box = v.findViewById<MaterialCheckBox>(R.id.check_box)
                // The old listener is detached first; otherwise setting isChecked on a recycled
                // box would call onToggle with a stale value.
                box.setOnCheckedChangeListener(null)
                box.isChecked = row.checked
                box.setOnCheckedChangeListener { _, isChecked -> row.onToggle(isChecked) }
                // A tap anywhere on the row toggles the box, and the change reaches onToggle
                // through the listener set above.
                v.findViewById<View>(R.id.check_root).setOnClickListener { box.toggle() }
                v.findViewById<View>(R.id.check_root).setOnLongClickListener {
                    row.onLongClick(); true
                }
            }
        }
    }

    private fun View.text(id: Int): TextView = findViewById(id)

    /** Shows a dynamic text view, hiding it when there's nothing to say. */
    private fun TextView.setOrHide(value: String?) {
        text = value
        // A null or empty value hides the view with GONE, so it also gives up its space in the
        // layout.
        visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)
}
