package net.ixnotix.praecomanager

import android.graphics.Color
import android.text.InputType
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONArray
import org.json.JSONObject

/** The liturgical colours: for each colour its bold and soft background and text, as #RRGGBB. */
class ColorsActivity : FormActivity() {
    private val edits = mutableListOf<Pair<ColorRow, Map<String, TextInputEditText>>>()

    override val screenTitle get() = getString(R.string.settings_colors)

    override fun begin() {
        work({ Repository.lookups(force = true).value.colors }) { colors ->
            form.hint(getString(R.string.colors_hint))
            colors.forEach { row ->
                form.section(row.name)
                val inputs = Parse.COLOR_FIELDS.zip(LABELS).associate { (key, label) ->
                    key to form.input(getString(label), row.values[key].orEmpty(), InputType.TYPE_CLASS_TEXT)
                }
                val bold = form.hint(getString(R.string.color_preview))
                val soft = form.hint(getString(R.string.color_preview))
                val paint = {
                    preview(bold, inputs.getValue("boldBackground"), inputs.getValue("boldText"))
                    preview(soft, inputs.getValue("softBackground"), inputs.getValue("softText"))
                }
                inputs.values.forEach { it.doAfterTextChanged { paint() } }
                paint()
                edits += row to inputs
            }
            ready()
        }
    }

    /** Paints [view] with the colours typed so far; a value that isn't #RRGGBB leaves that part as it is. */
    private fun preview(view: TextView, background: TextInputEditText, text: TextInputEditText) {
        background.value.takeIf { it.matches(HEX) }?.let { view.setBackgroundColor(Color.parseColor(it)) }
        text.value.takeIf { it.matches(HEX) }?.let { view.setTextColor(Color.parseColor(it)) }
    }

    override fun save() {
        if (edits.any { (_, inputs) -> inputs.values.any { !it.value.matches(HEX) } }) {
            showStatus(getString(R.string.color_invalid), true); return
        }
        val colors = JSONArray(edits.map { (row, inputs) ->
            JSONObject().put("id", row.id).apply { inputs.forEach { (key, input) -> put(key, input.value) } }
        })
        work({ Api.call("${Config.LOOKUPS_PATH}?op=colors", JSONObject().put("colors", colors)) }) {
            // The schedule reads the colours from the lookups, so the held copy is dropped.
            Repository.forgetLoaded()
            saved()
        }
    }

    private companion object {
        val HEX = Regex("#[0-9a-fA-F]{6}")
        /** Labels in the order of [Parse.COLOR_FIELDS]. */
        val LABELS = listOf(R.string.color_background, R.string.color_text, R.string.color_soft_background, R.string.color_soft_text)
    }
}
