/*
 * Creates or edits one row of a named option table, taking the table name, row id and current
 * values from intent extras. The companion's intent builder stores each row value under a "v_"
 * prefixed key, and value() reads it back to prefill the fields. For most tables, begin() builds a
 * plain text form. For "timeslots", it first loads weekdays, positions and lectors through work,
 * then builds choice and picker fields. save() checks the required text fields, collects every
 * field into a JSON body with action "save" and sends it through Api.call.
 */
package net.ixnotix.praecomanager

import android.content.Context
import android.content.Intent
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject

class OptionEditActivity : FormActivity() {
    private val table get() = intent.getStringExtra("table").orEmpty()
    /**
     * An id of 0, as when the extra is absent, means a new row; screenTitle, common() and save()
     * all branch on this.
     */
    private val id get() = intent.getIntExtra("id", 0)
    override val screenTitle: String get() {
        val existing = id > 0
        // Any table not listed here, including an empty name, falls back to the roster note
        // titles.
        val titleRes = when (table) {
            "schedulenotes" -> if (existing) R.string.edit_schedulenote else R.string.add_schedulenote
            "rostersections" -> if (existing) R.string.edit_rostersection else R.string.add_rostersection
            "position" -> if (existing) R.string.edit_position else R.string.add_position
            "availability" -> if (existing) R.string.edit_availability else R.string.add_availability
            "timeslots" -> if (existing) R.string.edit_timeslot else R.string.add_timeslot
            else -> if (existing) R.string.edit_rosternote else R.string.add_rosternote
        }
        return getString(titleRes)
    }

    companion object {
        fun intent(context: Context, table: String, row: OptionRow?): Intent {
            val intent = Intent(context, OptionEditActivity::class.java)
                .putExtra("table", table)
            if (row != null) {
                intent.putExtra("id", row.id)
                // Values go under "v_" keys so they cannot collide with the "table" and "id"
                // extras.
                row.values.forEach { (key, value) -> intent.putExtra("v_" + key, value) }
            }
            return intent
        }
    }

    private fun value(key: String) = intent.getStringExtra("v_" + key).orEmpty()

    /**
     * Registers the input in texts so save() sends it under the same key; a required key is
     * checked only for being empty.
     */
    private fun text(key: String, label: Int, multiline: Boolean = false, required: Boolean = false) {
        val input = if (multiline) form.multiline(getString(label), value(key))
        else form.input(getString(label), value(key))
        texts[key] = input
        if (required) requiredFields.add(key)
    }

    /**
     * The linked map keeps form order when save() copies its entries into the JSON body.
     */
    private val texts = linkedMapOf<String, TextInputEditText>()
    private val requiredFields = hashSetOf<String>()
    private lateinit var active: MaterialCheckBox
    private var weekDay: Choice<String>? = null
    private var time: Choice<String>? = null
    private var position: Choice<String>? = null
    private var defaultLector: PickerField? = null

    override fun begin() {
        if (table != "timeslots") {
            buildSimple()
            return
        }
        // The three lookups run in work's first block, and the timeslot form is built only when
        // the result block receives them.
        work({
            Triple(
                Repository.lookups().value.weekdays,
                Repository.options("position").value,
                Repository.pickableLectors().value,
            )
        }) { (weekdays, positions, lectors) ->
            buildTimeslot(weekdays, positions, lectors)
        }
    }

    private fun common() {
        texts["sort"] = form.number(getString(R.string.sort), value("sort"))
        // New rows start checked; an existing row starts unchecked only when its stored value is
        // exactly "0", so a missing value counts as active.
        active = form.checkbox(getString(R.string.active), id == 0 || value("active") != "0")
        // Both builders reach ready() through common(), after the last field is added.
        ready()
    }

    private fun buildSimple() {
        when (table) {
            "rostersections", "position" -> {
                text("name", R.string.name, required = true)
            }
            "availability" -> {
                text("name", R.string.name, required = true)
                text("description", R.string.description, multiline = true)
            }
            else -> {
                text("note", R.string.note, multiline = true, required = true)
            }
        }
        common()
    }

    private fun buildTimeslot(
        weekdays: List<IdName>,
        positions: List<OptionRow>,
        lectors: List<PickableLector>,
    ) {
        weekDay = form.choice(
            getString(R.string.day),
            listOf("" to getString(R.string.none)) + weekdays.map { it.id.toString() to it.name },
            value("weekDay"),
        )
        // normalizeTime may return null, in which case the time choice falls back to "0700".
        val formattedTime = Parse.normalizeTime(value("time"))
        time = form.choice(
            getString(R.string.time),
            timeChoices(this, formattedTime),
            if (id == 0) "0700" else formattedTime ?: "0700",
        )
        val currentPosition = value("position")
        position = form.choice(
            getString(R.string.position),
            listOf("" to getString(R.string.none)) + positions
                .filter { it.active || it.id.toString() == currentPosition }
                .map { row ->
                    val id = row.id.toString()
                    // A position without a name is shown as "#" plus its id, for example "#12".
                    id to (row.values["name"] ?: "#$id")
                },
            currentPosition,
        )

        // A blank or non-numeric stored lector gives null, which selects the none option.
        val defaultLectorId = value("defaultLector").toIntOrNull()
        defaultLector = form.picker(
            getString(R.string.default_lector),
            lectorOptions(lectors, defaultLectorId, null),
            defaultLectorId,
            getString(R.string.none),
        )
        text("note", R.string.note, multiline = true)
        common()
    }

    override fun save() {
        // Only the first empty required field is found, and one general error is shown for it.
        val missing = requiredFields.firstOrNull {
            texts.getValue(it).value.isEmpty()
        }
        if (missing != null) {
            showStatus(getString(R.string.err_required), true)
            return
        }
        val body = JSONObject()
            .put("action", "save")
            .put("table", table)
            .put("active", if (active.isChecked) "1" else "0")
        if (id > 0) body.put("id", id)
        texts.forEach { (key, input) -> body.put(key, input.value) }
        // These fields stay null for non-timeslot tables, so the let calls skip them.
        weekDay?.let { body.put("weekDay", it.value) }
        time?.let { body.put("time", it.value) }
        position?.let { body.put("position", it.value) }
        // When no lector is chosen, the key is sent with an empty string rather than left out.
        defaultLector?.let { body.put("defaultLector", it.id?.toString().orEmpty()) }
        work({ Api.call(Config.OPTIONS_PATH, body) }) { saved() }
    }
}
