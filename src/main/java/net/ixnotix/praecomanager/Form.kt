/*
 * Builds form screens in code. Form appends styled views to one LinearLayout, or to a given
 * parent, in call order and returns the input views so callers can read them when saving. Date,
 * time and picker fields are read-only text boxes that open a dialog on tap and write the choice
 * back into a DateField, TimeField or PickerField. Choice pairs a spinner with its value list. The
 * top-level helpers turn HHMM strings into 12-hour labels and quarter-hour choice lists.
 */
package net.ixnotix.praecomanager

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.core.view.plusAssign

import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.time.LocalDate

/**
 * 12-hour label for a 24-hour `HHMM` time; only the AM/PM marker comes from
 * resources. Input that can't be normalised is returned unchanged.
 */
fun timeLabel(context: Context, hhmm: String): String {
    val t = Parse.normalizeTime(hhmm) ?: return hhmm
    // The first two characters of the normalised value are the hour and the rest the minutes. For
    // example, 1712 gives h 17, h12 5 and 5:12 PM.
    val h = t.take(2).toInt()
    // Both 0 and 12 become 12, so 0005 reads 12:05 AM and 1200 reads 12:00 PM.
    val h12 = (h % 12).let { if (it == 0) 12 else it }
    return "$h12:${t.drop(2)} ${context.getString(if (h < 12) R.string.time_am else R.string.time_pm)}"
}

/** "Monday @ 5:12 PM" (or just the day when untimed). */
fun slotLabel(context: Context, dayName: String?, dayNumber: Int, time: String?): String {
    // Without a name the day number stands in, e.g. #3.
    val day = dayName ?: "#$dayNumber"
    return if (!time.isNullOrEmpty()) "$day @ ${timeLabel(context, time)}" else day
}

/** Quarter-hour HHMM choices with labels; a current time not in the list is put first. */
fun timeChoices(context: Context, current: String?): List<Pair<String, String>> {
    // The list has 96 entries, from 0000 to 2345 in 15-minute steps.
    val values = (0..23).flatMap { h -> listOf(0, 15, 30, 45).map { m -> "%02d%02d".format(h, m) } }
    // A current value such as 0710 that is off the quarter-hour grid is prepended so the selection
    // can show it; 0715 is already listed, and a value that can't be normalised adds nothing.
    val extra = Parse.normalizeTime(current)?.takeIf { it !in values }
    return (listOfNotNull(extra) + values).map { it to timeLabel(context, it) }
}

/** A dropdown from [Form.choice]: its spinner and the value of the selected entry. */
class Choice<T>(val spinner: Spinner, private val values: List<T>) {
    /**
     * A spinner with nothing selected reports -1, which is read as the first value.
     */
    val value: T get() = values[spinner.selectedItemPosition.coerceAtLeast(0)]
}

/** Trimmed text of an input. */
val TextInputEditText.value: String
    get() = text.toString().trim()

/** Small builder for form screens. */
class Form(val context: Context, val root: LinearLayout) {

    // The result truncates: 8 dp at density 2.625 gives 21 px.
    fun dp(v: Int) = (v * context.resources.displayMetrics.density).toInt()

    // Removing every view lets a screen rebuild its form from scratch.
    fun clear() = root.removeAllViews()

    fun section(title: CharSequence) {
        root += TextView(context).apply {
            text = title; setTextColor(context.getColor(R.color.praeco_brown))
            textSize = 18f; setTypeface(typeface, Typeface.BOLD); setPadding(0, dp(24), 0, dp(4))
        }
    }

    fun hint(text: CharSequence, parent: LinearLayout = root) = TextView(context).apply {
        this.text = text; setTextColor(context.getColor(R.color.praeco_text_muted))
        textSize = 13f; setPadding(0, dp(4), 0, dp(4))
    }.also { parent += it }

    fun label(text: CharSequence) {
        root += TextView(context).apply {
            this.text = text; setTextColor(context.getColor(R.color.praeco_text_muted))
            textSize = 13f; setPadding(0, dp(12), 0, 0)
        }
    }

    // Returns the layout as well as the edit text so tapBox can attach an end icon to it. The edit
    // text is built with the layout's context so it picks up the layout's theme.
    private fun layout(label: CharSequence, password: Boolean, parent: LinearLayout):
            Pair<TextInputLayout, TextInputEditText> {
        val til = TextInputLayout(context).apply {
            hint = label
            if (password) endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
        }
        val edit = TextInputEditText(til.context)
        til.addView(edit)
        parent += til.apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                .apply { topMargin = dp(8) }
        }
        return til to edit
    }

    fun input(label: CharSequence, value: String = "",
              inputType: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
              parent: LinearLayout = root): TextInputEditText {
        val edit = layout(label, false, parent).second
        edit.inputType = inputType; edit.maxLines = 1; edit.setText(value)
        return edit
    }

    // Only plain digits are accepted, with no sign or decimal point.
    fun number(label: CharSequence, value: String = "", parent: LinearLayout = root) =
        input(label, value, InputType.TYPE_CLASS_NUMBER, parent)

    fun multiline(label: CharSequence, value: String = "", lines: Int = 3,
                  parent: LinearLayout = root): TextInputEditText {
        val edit = layout(label, false, parent).second
        edit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
        // The box starts at the given number of lines and grows up to 12.
        edit.minLines = lines; edit.maxLines = 12; edit.setText(value)
        return edit
    }

    fun password(label: CharSequence, parent: LinearLayout = root): TextInputEditText {
        val edit = layout(label, true, parent).second
        edit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        edit.maxLines = 1; return edit
    }

    /** Simple dropdown; [options] pairs a value with its label. */
    fun <T> choice(label: CharSequence?, options: List<Pair<T, String>>, selected: T,
                   parent: LinearLayout = root): Choice<T> {
        // The label becomes a muted hint line above the spinner, since a spinner has no floating
        // label.
        label?.let { hint(it, parent) }
        val spinner = Spinner(context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
                options.map { it.second })
            // If selected is not among the options, indexOfFirst gives -1 and the first option is
            // shown.
            setSelection(options.indexOfFirst { it.first == selected }.coerceAtLeast(0))
        }
        parent += spinner.apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                .apply { bottomMargin = dp(4) }
        }
        // The values keep the order of the labels, so a spinner position maps straight to its
        // value.
        return Choice(spinner, options.map { it.first })
    }

    fun checkbox(text: CharSequence, checked: Boolean = false, parent: LinearLayout = root,
                 onChange: ((Boolean) -> Unit)? = null): MaterialCheckBox {
        val cb = MaterialCheckBox(context).apply {
            this.text = text; isChecked = checked
            // The listener is attached after isChecked is set, so the initial state never fires
            // onChange.
            if (onChange != null) setOnCheckedChangeListener { _, c -> onChange(c) }
        }
        return cb.also { parent += it }
    }

    // Unlike the other builders, a switch always goes into root.
    fun switch(text: CharSequence, checked: Boolean): SwitchMaterial {
        val sw = SwitchMaterial(context).apply { this.text = text; isChecked = checked }
        root += sw.apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT) }
        return sw
    }

    fun button(text: CharSequence, outlined: Boolean = true, parent: LinearLayout = root,
               onClick: () -> Unit): MaterialButton {
        val btn = (if (outlined)
            MaterialButton(context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle)
            else MaterialButton(context)).apply {
            this.text = text; setOnClickListener { onClick() }
        }
        parent += btn.apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                .apply { topMargin = dp(8) }
        }
        return btn
    }

    // The box takes no focus, shows no cursor and has TYPE_NULL input, so no keyboard opens and a
    // tap only runs onTap. The clear icon is added only when the field is clearable.
    private fun tapBox(label: CharSequence, clearable: Boolean, parent: LinearLayout,
                       onTap: () -> Unit, onClear: () -> Unit): TextInputEditText {
        val (til, edit) = layout(label, false, parent)
        edit.isFocusable = false
        edit.isCursorVisible = false
        edit.inputType = InputType.TYPE_NULL
        edit.setOnClickListener { onTap() }
        if (clearable) {
            til.endIconMode = TextInputLayout.END_ICON_CUSTOM
            til.setEndIconDrawable(R.drawable.ic_close)
            til.endIconContentDescription = context.getString(R.string.clear)
            til.setEndIconOnClickListener { onClear() }
        }
        return edit
    }

    fun date(label: CharSequence, value: String?, optional: Boolean = false,
             parent: LinearLayout = root, withTime: Boolean = false): DateField {
        lateinit var field: DateField
        // The lambdas read field, which is assigned only after tapBox returns. They run on a tap
        // or a clear, after date has returned. Dates are ISO strings such as 2024-03-05. An empty
        // or unparseable value opens the dialog on today. DatePickerDialog months are zero-based,
        // hence monthValue - 1 going in and m + 1 coming out. With withTime a time step follows and
        // appends " HH:MM", e.g. 2024-03-05 14:30.
        val edit = tapBox(label, optional, parent, onTap = {
            val d = runCatching { LocalDate.parse(field.value.take(10)) }.getOrElse { LocalDate.now() }
            DatePickerDialog(context, { _, y, m, day -> field.value = LocalDate.of(y, m + 1, day).toString()
                // The date is written before the time dialog opens, so cancelling that dialog
                // leaves just the date. The time dialog starts at 00:00 in 12-hour mode.
                if (withTime) TimePickerDialog(context, { _, hh, mm -> field.value += " %02d:%02d".format(hh, mm) },
                    0, 0, false).show()
            }, d.year, d.monthValue - 1, d.dayOfMonth).show()
        }, onClear = { field.value = "" })
        // A null value becomes the empty string, which shows as unset.
        field = DateField(edit).apply { this.value = value ?: "" }
        return field
    }

    fun time(label: CharSequence, value: String?, optional: Boolean = false,
             parent: LinearLayout = root): TimeField {
        lateinit var field: TimeField
        // The stored value is read as HHMM, so 1730 opens the dialog at 17:30 and an empty field
        // opens it at 07:00.
        val edit = tapBox(label, optional, parent, onTap = {
            val raw = field.value.ifEmpty { "0700" }
            val h = raw.take(2).toInt()
            val m = raw.drop(2).toInt()
            TimePickerDialog(context, { _, hh, mm ->
                field.value = "%02d%02d".format(hh, mm)
            }, h, m, false).show()
        }, onClear = { field.value = "" })
        // timeLabel is passed to TimeField as a function of the stored value, so the box can show
        // 12-hour text.
        field = TimeField(edit, { timeLabel(context, it) }).apply { this.value = value ?: "" }
        return field
    }

    fun picker(label: CharSequence, options: List<PickOption>, selected: Int?,
               noneLabel: String? = null, parent: LinearLayout = root): PickerField {
        // With noneLabel, a null-id option comes first so the user can choose no entry.
        val base = if (noneLabel != null) listOf(PickOption(null, noneLabel)) + options
            else options
        lateinit var field: PickerField
        // A picker offers no clear icon; picking the null-id option is how a selection is removed.
        val edit = tapBox(label, false, parent, onTap = {
            pickFrom(context, label, base) { picked ->
                field.id = picked.id; field.edit.setText(picked.label)
            }
        }, onClear = {})
        // The id is kept even when it matches no option; the box text is then empty. A null
        // selection with noneLabel shows the none label.
        field = PickerField(edit).apply { id = selected }
        edit.setText(base.firstOrNull { it.id == selected }?.label ?: "")
        return field
    }

    // Adds a labelled rich-text editor to root; the html is loaded after the editor is attached.
    fun rich(label: CharSequence?, html: String, toolbar: String = "full",
             heightDp: Int = 300): RichEditor {
        label?.let { this.label(it) }
        val editor = RichEditor(context, toolbar, heightDp).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                .apply { topMargin = dp(4) }
        }
        root += editor
        editor.setHtml(html)
        return editor
    }
}
