/*
 * Builds the form for one shift slot on a day: position, an optional lector, time, an optional
 * linked mass and a note. begin fetches the masses from the day before to the day after, plus the
 * positions and pickable lectors, inside work, then hands the bundled Lists to build on
 * completion. Intent extras carry the date and, for an existing shift, its id and current values.
 * A positive id makes save call shift.update, and build installs a delete action; otherwise save
 * calls shift.create.
 */
package net.ixnotix.praecomanager

import android.content.Context
import android.content.Intent
import com.google.android.material.textfield.TextInputEditText
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

// Add, edit or remove a single shift slot on a day. Mass is optional.
class ShiftEditActivity : FormActivity() {
    /**
     * Re-parsed on every access from the ISO date string that newIntent writes.
     */
    private val date: LocalDate get() = LocalDate.parse(intent.getStringExtra("date"))
    /**
     * A missing extra gives 0, so 0 marks a new shift; any positive id switches the title, the
     * save operation and the delete action.
     */
    private val id: Int get() = intent.getIntExtra("id", 0)

    private lateinit var time: Choice<String>
    private lateinit var position: Choice<Int>
    private lateinit var lector: PickerField
    private lateinit var mass: Choice<Int?>
    private lateinit var note: TextInputEditText

    override val screenTitle get() = getString(if (id > 0) R.string.edit_shift else R.string.add_shift)

    override val deleteConfirmText get() = R.string.shift_delete_confirm

    // Masses from the day before to the day after this one, so one can be tied to the shift.
    private class MassChoice(val id: Int, val date: String, val label: String)
    /**
     * Carries everything the background block loads, so build receives it in a single callback.
     */
    private class Lists(val positions: List<IdName>, val lectors: List<PickableLector>, val masses: List<MassChoice>)

    override fun begin() {
        work({
            val massesBody =
                JSONObject(Api.get("${Config.EDITOR_PATH}?op=masses_all&start=${date.minusDays(1)}&end=${date.plusDays(1)}"))
            val rows = massesBody.optJSONArray("masses") ?: JSONArray()
            val masses = (0 until rows.length()).map { i ->
                val m = rows.getJSONObject(i)
                // JSON nulls are checked with isNull first, so they never reach optString; a
                // nameless mass gets the generic mass label.
                val name = if (m.isNull("name")) getString(R.string.mass) else m.optString("name")
                val lectionary = if (m.isNull("lectionary")) null else m.optString("lectionary")
                // The label is "day – name", with the short lectionary text appended after a space
                // when present; listOfNotNull drops it when it is absent.
                MassChoice(
                    m.optInt("id"),
                    m.optString("day_date"),
                    listOfNotNull("${m.optString("day_date")} – $name", lectionary?.let { getString(R.string.lectionary_short, it) }).joinToString(" ")
                )
            }
            Lists(Repository.positions().value, Repository.pickableLectors().value, masses)
        }) { lists -> build(lists) }
    }

    private fun build(lists: Lists) {
        // When editing an existing shift, its current ids are preselected.
        val prePosition = intent.intOrNull("position")
        val preLector = intent.intOrNull("lector")
        val preMass = intent.intOrNull("mass")

        form.hint(date.format(dateFormat(this, R.string.format_date_full)).capitalized(appLocale))

        // A missing or unparseable time leaves timeNow null, and the choice then defaults to
        // "0700".
        val timeNow = Parse.normalizeTime(intent.getStringExtra("time"))
        time = form.choice(getString(R.string.time), timeChoices(this, timeNow), timeNow ?: "0700")

        val pairs = lists.positions.map { it.id to it.name }.toMutableList()
        // A stored position that is no longer listed gets a "#id" placeholder, so the existing
        // link can still be preselected and saved unchanged.
        if (prePosition != null && pairs.none { it.first == prePosition }) {
            pairs.add(prePosition to "#$prePosition")
        }
        // With no positions at all, build stops here after showing the status, and ready() is not
        // reached.
        if (pairs.isEmpty()) {
            showStatus(getString(R.string.no_positions), true); return
        }
        position = form.choice(getString(R.string.position), pairs, prePosition ?: pairs.first().first)

        lector =
            form.picker(
                getString(R.string.lector_optional),
                lectorOptions(
                    lists.lectors,
                    preLector,
                    intent.getStringExtra("lector_name")
                ),
                preLector,
                getString(R.string.none)
            )

        // The leading null entry is the "none" option that keeps the mass link optional.
        val massPairs = mutableListOf<Pair<Int?, String>>(null to getString(R.string.none))
        lists.masses.forEach { massPairs.add(it.id to it.label) }
        if (preMass != null && lists.masses.none { it.id == preMass }) massPairs.add(preMass to "#$preMass")
        // A new shift defaults to the last mass on its own day.
        val defaultMass = if (id > 0) preMass else lists.masses.lastOrNull { it.date == date.toString() }?.id
        // When editing, defaultMass is the stored mass, which may be null, rather than the day's
        // last mass.
        mass = form.choice(getString(R.string.mass_optional), massPairs, defaultMass)
        form.hint(getString(R.string.mass_hint))

        note = form.input(getString(R.string.note_optional), intent.getStringExtra("note").orEmpty())

        if (id > 0) {
            // Delete is offered only for an existing shift.
            onDelete = {
                work({
                    Api.call("${Config.EDITOR_PATH}?op=shift.delete", JSONObject().put("id", id))
                }) { saved(R.string.deleted) }
            }
        }
        ready()
    }

    override fun save() {
        // Absent lector and mass are sent as JSONObject.NULL, because put with a Kotlin null would
        // remove the key instead of sending an explicit null.
        val body = JSONObject()
            .put("day_date", date.toString())
            .put("time", time.value)
            .put("position", position.value)
            .put("lector", lector.id ?: JSONObject.NULL)
            .put("note", note.value)
            .put("mass", mass.value ?: JSONObject.NULL)
        work({
            if (id > 0) {
                // The update reuses the create body and only adds the id.
                Api.call("${Config.EDITOR_PATH}?op=shift.update", body.put("id", id))
            } else {
                Api.call("${Config.EDITOR_PATH}?op=shift.create", body)
            }
        }) { saved() }
    }

    companion object {
        fun newIntent(context: Context, date: LocalDate) =
            Intent(context, ShiftEditActivity::class.java).putExtra("date", date.toString())

        // Open an existing slot for editing; the current position / lector / mass links ride along
        // to be preselected.
        fun editIntent(context: Context, date: LocalDate, shift: Shift) =
            newIntent(context, date)
                .putExtra("id", shift.id)
                .putExtra("time", shift.time)
                .putExtra("note", shift.note)
                .putExtra("lector_name", shift.lectorName)
                .also { intent ->
                    shift.positionId?.let { intent.putExtra("position", it) }
                    // Optional ids are written only when present, so intOrNull in build reads a
                    // missing link as null.
                    shift.lectorId?.let { intent.putExtra("lector", it) }
                    shift.massId?.let { intent.putExtra("mass", it) }
                }
    }
}
