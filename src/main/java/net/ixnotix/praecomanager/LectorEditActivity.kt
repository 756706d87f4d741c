/*
 * Builds a create-or-edit form for a lector by fetching the lector, the timeslot list, option
 * lists and weekday names in one work call, then rebuilding every form widget from that snapshot.
 * Text fields go into an ordered map keyed by server field name, and save posts them together with
 * the password, choice, checkbox and ticked timeslot values. Emails and notes are not part of that
 * save: each is edited in its own dialog, posted at once, and the lector is fetched again so only
 * those two lists are redrawn. A new lector shows hints instead of email and note lists until the
 * first save returns an id and load() runs again.
 */
package net.ixnotix.praecomanager

import android.content.Context
import android.content.Intent
import android.text.InputType
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText

/** Lector add/edit form. */
class LectorEditActivity : FormActivity() {

    /**
     * Everything the first lambda of load() gathers, handed to the second lambda as one value;
     * lector is null when creating or when the server returns no row with the requested id.
     */
    private class Loaded(
        val lector: Lector?, val timeslots: List<TimeslotChoice>,
        val availabilities: List<OptionRow>, val sections: List<OptionRow>,
        val weekdays: List<IdName>,
    )

    /**
     * Keyed by the server's field name and posted in insertion order by send(), so the order of
     * the field() calls in load() is the order of the posted params.
     */
    private val inputs = LinkedHashMap<String, TextInputEditText>()
    private lateinit var password: TextInputEditText
    private lateinit var confirm: TextInputEditText
    private lateinit var availability: Choice<Int?>
    private lateinit var section: Choice<Int?>
    private lateinit var manager: MaterialCheckBox
    private lateinit var rosterShow: MaterialCheckBox
    private lateinit var reminders: MaterialCheckBox
    private lateinit var sort: TextInputEditText
    /**
     * Seeded from the lector's timeslotIds, so ids of slots that have no checkbox stay in the set
     * and are posted again on save.
     */
    private val selectedSlots = HashSet<Int>()
    private lateinit var emailBox: LinearLayout
    private lateinit var noteBox: LinearLayout
    /**
     * Zero means creating; it comes from the intent and is replaced by the id the server returns
     * after the first save.
     */
    private var lectorId = 0
    /**
     * The lector as last loaded; save() uses it to tell whether the manager box was ticked before
     * the edit.
     */
    private var original: Lector? = null

    /**
     * A missing extra reads as 0, which selects the add title.
     */
    override val screenTitle: String get() =
        getString(if (intent.getIntExtra(EXTRA_ID, 0) > 0) R.string.edit_lector else R.string.add_lector)
    override val deleteConfirmText: Int get() = R.string.delete_confirm

    override fun begin() {
        lectorId = intent.getIntExtra(EXTRA_ID, 0)
        load()
    }

    private fun load() {
        val id = lectorId
        work({
            // Inactive lectors are included so an inactive one can still be edited; with id 0 no
            // id filter is sent and only the timeslot list from the reply is used.
            val list = Parse.lectors(Api.get("${Config.LECTORS_PATH}?action=list&inactive=1&limit=1"
                    + if (id > 0) "&id=$id" else ""))
            Loaded(
                lector = if (id > 0) list.lectors.firstOrNull { it.id == id } else null,
                timeslots = list.timeslots,
                availabilities = Repository.options("availability").value,
                sections = Repository.options("rostersections").value,
                weekdays = Repository.lookups().value.weekdays,
            )
        }) { data ->
            val l = data.lector
            original = l
            // Clearing before rebuilding lets load() run a second time after creation without
            // duplicating fields or keeping the earlier slot selection.
            form.clear()
            inputs.clear()
            selectedSlots.clear()
            selectedSlots.addAll(l?.timeslotIds ?: emptyList())

            form.section(getString(R.string.identity))
            inputs.field(l, "salutation", R.string.salutation)
            inputs.field(l, "firstName", R.string.first_name)
            inputs.field(l, "lastName", R.string.last_name)
            inputs.field(l, "username", R.string.username,
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
            password = form.password(getString(R.string.password))
            confirm = form.password(getString(R.string.confirm_password))
            // A new lector gets the hint for setting a password, while an existing one gets the
            // hint about keeping the current password.
            form.hint(getString(if (l == null) R.string.password_new_hint else R.string.password_keep_hint))

            form.section(getString(R.string.section_contact))
            inputs.field(l, "phone1", R.string.phone1, InputType.TYPE_CLASS_PHONE)
            inputs.field(l, "phone2", R.string.phone2, InputType.TYPE_CLASS_PHONE)

            form.section(getString(R.string.section_address))
            inputs.field(l, "address1", R.string.address1)
            inputs.field(l, "address2", R.string.address2)
            inputs.field(l, "city", R.string.city)
            inputs.field(l, "state", R.string.state, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
            inputs.field(l, "zip", R.string.zip, InputType.TYPE_CLASS_TEXT)

            form.section(getString(R.string.roster_role))
            // The choice value is the option id, or null when the leading none entry is picked.
            availability = form.choice(getString(R.string.availability),
                optionChoices(data.availabilities, "name", l?.availabilityId), l?.availabilityId)
            section = form.choice(getString(R.string.roster_section),
                optionChoices(data.sections, "name", l?.sectionId), l?.sectionId)
            rosterShow = form.checkbox(getString(R.string.show_on_roster), l?.rosterShow ?: false)
            manager = form.checkbox(getString(R.string.manager), l?.manager ?: false)
            reminders = form.checkbox(getString(R.string.send_reminders), l?.emailReminder ?: false)
            sort = form.number(getString(R.string.sort), l?.sort?.toString() ?: "")

            form.section(getString(R.string.email_addresses))
            emailBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            form.root.addView(emailBox)
            // There is no lector id yet, so the email area only shows a hint and has no add
            // button.
            if (l == null) form.hint(getString(R.string.emails_save_first), emailBox)
            else renderEmails(l.emails)

            form.section(getString(R.string.timeslot_availability))
            form.hint(getString(R.string.timeslots_desc))
            val weekdays = data.weekdays.associate { it.id to it.name }
            // Only active slots get checkboxes; inactive ones the lector already holds remain in
            // selectedSlots.
            val slots = data.timeslots.filter { it.active }
            if (slots.isEmpty()) form.hint(getString(R.string.no_timeslots))
            slots.forEach { slot ->
                val meta = listOfNotNull(slot.positionName, slot.note).joinToString(" | ")
                var label = slotLabel(this, weekdays[slot.weekDay], slot.weekDay, slot.time)
                if (meta.isNotEmpty()) label += "\n$meta"
                // Each tick edits selectedSlots directly, so the set, not the checkboxes, is what
                // send() posts.
                form.checkbox(label, selectedSlots.contains(slot.id)) { on ->
                    if (on) selectedSlots.add(slot.id) else selectedSlots.remove(slot.id)
                }
            }
            // Slots the lector has that aren't currently offered — keep them.
            if (selectedSlots.any { sel -> slots.none { it.id == sel } })
                form.hint(getString(R.string.hidden_slots))

            form.section(getString(R.string.roster_media))
            // Stored in inputs like the single-line fields, so it is posted with them under the
            // same key.
            inputs["rosternote"] = form.multiline(getString(R.string.roster_note), l?.fields?.get("rosternote").orEmpty())
            inputs.field(l, "img", R.string.image_path, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)

            form.section(getString(R.string.lector_notes))
            form.hint(getString(R.string.notes_desc))
            noteBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            form.root.addView(noteBox)
            if (l == null) form.hint(getString(R.string.notes_save_first), noteBox)
            else renderNotes(l.notes)

            // Only an existing lector gets the toggle action, labelled by its current active
            // state.
            toggleAction = l?.let {
                Action(getString(if (it.active) R.string.deactivate else R.string.activate)) { toggleActive(it) }
            }
            ready()
        }
    }

    /**
     * Prefills from the lector's fields map under the same key used for posting; the value is
     * blank when creating or when the key is absent.
     */
    private fun LinkedHashMap<String, TextInputEditText>.field(l: Lector?, key: String, label: Int,
        type: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) { put(key, form.input(getString(label), l?.fields?.get(key).orEmpty(), type)) }

    /**
     * Begins with a null entry for none; inactive rows are dropped unless they are the current
     * value, so a retired option still shows when assigned. Example: row 3 active named X, row 4
     * inactive, current 4 gives none, 3 X, then 4.
     */
    private fun optionChoices(rows: List<OptionRow>, nameKey: String, current: Int?): List<Pair<Int?, String>> {
        val out = mutableListOf<Pair<Int?, String>>(null to getString(R.string.none))
        for (row in rows) {
            // A row with no value under nameKey is shown as "#" followed by its id.
            if (row.active || row.id == current) out.add(row.id to (row.values[nameKey] ?: "#${row.id}"))
        }
        return out
    }

    // ---- emails (saved immediately) --------------------------------------------

    private fun emailTypeName(type: Int) = getString(when (type) {
        // Only types 1 to 3 have their own label; type 4, which the dialog offers, falls to the
        // none label like any other number.
        1 -> R.string.email_to; 2 -> R.string.email_cc; 3 -> R.string.email_bcc; else -> R.string.email_none
    })

    private fun renderEmails(emails: List<LectorEmail>) {
        // Clearing first lets refreshAfter redraw the list in place; the add button is always the
        // last child.
        emailBox.removeAllViews()
        if (emails.isEmpty()) form.hint(getString(R.string.emails_none), emailBox)
        emails.forEach { e ->
            val qualifier = if (e.note.isEmpty()) "" else " (${e.note})"
            // Example: address a@b, note "work", type 2 gives "a@b (work) — " followed by the cc
            // label.
            val text = "${e.email}$qualifier — ${emailTypeName(e.type)}"
            form.button(text, parent = emailBox) { editEmail(e) }
        }
        form.button(getString(R.string.add_email), parent = emailBox) { editEmail(null) }
    }

    private fun editEmail(e: LectorEmail?) {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(form.dp(20), form.dp(8), form.dp(20), 0) }
        val addr = form.input(getString(R.string.email), e?.email.orEmpty(),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, box)
        val type = form.choice(getString(R.string.email_type),
            listOf(1, 2, 3, 4).map { it to emailTypeName(it) }, e?.type ?: 1, box)
        val label = form.input(getString(R.string.email_label), e?.note.orEmpty(), parent = box)
        AlertDialog.Builder(this)
            .setTitle(if (e == null) R.string.add_email else R.string.edit)
            .setView(box)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save) { _, _ ->
                if (addr.value.isEmpty()) { showStatus(getString(R.string.err_email_required), true); return@setPositiveButton }
                val params = mutableListOf("action" to "email_save", "lector_id" to lectorId.toString(),
                    "email" to addr.value, "emailtype" to type.value.toString(), "note" to label.value)
                // Sending email_id turns the post into an update of that email; without it a new
                // email is added.
                if (e != null) params.add("email_id" to e.id.toString())
                refreshAfter { Api.postForm(Config.LECTORS_PATH, params) }
            }
            .apply {
                // Delete is offered only for an email that already exists.
                if (e != null) setNeutralButton(R.string.delete) { _, _ ->
                    refreshAfter { Api.postForm(Config.LECTORS_PATH,
                        listOf("action" to "email_delete", "email_id" to e.id.toString())) }
                }
            }
            .show()
    }

    // ---- notes (saved immediately) ---------------------------------------------

    private fun renderNotes(notes: List<LectorNote>) {
        noteBox.removeAllViews()
        if (notes.isEmpty()) form.hint(getString(R.string.notes_none), noteBox)
        notes.forEach { n ->
            val period = when {
                n.start != null && n.end != null -> getString(R.string.date_range, n.start, n.end)
                n.start != null -> getString(R.string.date_from, n.start)
                n.end != null -> getString(R.string.date_until, n.end)
                else -> null
            }
            // An inactive note gets an extra line saying so.
            val lines = listOfNotNull(n.note, period, if (n.active) null else getString(R.string.inactive))
            form.button(lines.joinToString("\n"), parent = noteBox) { editNote(n) }
        }
        form.button(getString(R.string.add_note), parent = noteBox) { editNote(null) }
    }

    private fun editNote(n: LectorNote?) {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(form.dp(20), form.dp(8), form.dp(20), 0) }
        val note = form.multiline(getString(R.string.note), n?.note.orEmpty(), parent = box)
        val start = form.date(getString(R.string.start_date), n?.start, true, box)
        val end = form.date(getString(R.string.end_date), n?.end, true, box)
        val sortBox = form.number(getString(R.string.sort), n?.sort?.toString().orEmpty(), box)
        // New notes start active.
        val activeBox = form.checkbox(getString(R.string.active), n?.active ?: true, box)
        AlertDialog.Builder(this)
            .setTitle(if (n == null) R.string.add_note else R.string.edit)
            .setView(box)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save) { _, _ ->
                if (note.value.isEmpty()) { showStatus(getString(R.string.err_need_note), true); return@setPositiveButton }
                // Dates and sort are posted as their raw values, and active as 1 or 0.
                val params = mutableListOf("action" to "note_save", "lector_id" to lectorId.toString(),
                    "note" to note.value, "start_date" to start.value, "end_date" to end.value,
                    "sort" to sortBox.value, "active" to if (activeBox.isChecked) "1" else "0")
                // note_id present means update of that note; absent means a new note.
                if (n != null) params.add("note_id" to n.id.toString())
                refreshAfter { Api.postForm(Config.LECTORS_PATH, params) }
            }
            .apply {
                if (n != null) setNeutralButton(R.string.delete) { _, _ ->
                    refreshAfter { Api.postForm(Config.LECTORS_PATH,
                        listOf("action" to "note_delete", "note_id" to n.id.toString())) }
                }
            }
            .show()
    }

    /** Email/note edits take effect immediately on the server,
     *  so the lists re-fetch without waiting for a form save. */
    private fun refreshAfter(change: () -> Unit) {
        val id = lectorId
        // Set before the change because the server already changed, even if the user leaves
        // without saving the form.
        setResult(RESULT_OK)
        work({
            // The change is posted first in the same work call, then the lector is fetched by id;
            // if no matching row comes back, fresh is null and the lists stay as they were.
            change()
            Parse.lectors(Api.get("${Config.LECTORS_PATH}?action=list&inactive=1&limit=1&id=$id"))
                .lectors.firstOrNull { it.id == id }
        }) { fresh ->
            if (fresh != null) { renderEmails(fresh.emails); renderNotes(fresh.notes) }
        }
    }

    /**
     * Asks for confirmation, posts a toggle of the lector's active state, then finishes through
     * saved() as an ordinary save of an existing lector does.
     */
    private fun toggleActive(l: Lector) {
        AlertDialog.Builder(this)
            .setMessage(getString(if (l.active) R.string.lector_deactivate_confirm else R.string.lector_activate_confirm, l.name))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(if (l.active) R.string.deactivate else R.string.activate) { _, _ ->
                work({ Api.postForm(Config.LECTORS_PATH,
                    listOf("action" to "toggle", "id" to l.id.toString())) }) { saved() }
            }
            .show()
    }

    override fun save() {
        val pw = password.text.toString()
        // Passwords are checked only when one is typed; a blank password is not sent at all.
        if (pw.isNotEmpty() && pw != confirm.text.toString()) {
            showStatus(getString(R.string.err_password_mismatch), true); return }
        // Typed passwords must be at least 8 characters.
        if (pw.isNotEmpty() && pw.length < 8) { showStatus(getString(R.string.err_password_short), true); return }
        // Confirm before removing your own manager access.
        if (lectorId == Session.getUserId() && original?.manager == true && !manager.isChecked) {
            // The post goes through only from this dialog's positive button; the return below
            // keeps save() from posting a second time.
            AlertDialog.Builder(this).setMessage(R.string.manager_self_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save) { _, _ -> send(pw) }
                .show()
            return
        }
        send(pw)
    }

    private fun send(pw: String) {
        val params = mutableListOf("action" to "save")
        if (lectorId > 0) params.add("id" to lectorId.toString())
        // Every text field, rosternote included, is posted under its map key in form order.
        inputs.forEach { (key, input) -> params.add(key to input.value) }
        if (pw.isNotEmpty()) {
            params.add("password" to pw)
            params.add("password_confirm" to confirm.text.toString())
        }
        // A none choice is posted as an empty string.
        params.add("availability" to (availability.value?.toString().orEmpty()))
        params.add("rostersection" to (section.value?.toString().orEmpty()))
        params.add("sort" to sort.value)
        params.add("rostershow" to if (rosterShow.isChecked) "1" else "0")
        params.add("manager" to if (manager.isChecked) "1" else "0")
        params.add("email_reminder" to if (reminders.isChecked) "1" else "0")
        // Sent on every save, even when selectedSlots is empty and no timeslots[] entries follow.
        params.add("timeslots_present" to "1")
        // One timeslots[] param per ticked id; HashSet gives no fixed order.
        selectedSlots.forEach { params.add("timeslots[]" to it.toString()) }
        // Captured before the reply can overwrite lectorId.
        val creating = lectorId == 0
        work({ Api.postForm(Config.LECTORS_PATH, params) }) { reply ->
            setResult(RESULT_OK)
            if (creating) {
                // The new id is read from data.id in the reply; if either is missing the id
                // becomes 0 and the form stays in create mode.
                lectorId = reply.optJSONObject("data")?.optInt("id") ?: 0
                Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
                // Set here because screenTitle reads the intent extra, which still holds 0.
                supportActionBar?.setTitle(R.string.edit_lector)
                // Reloading builds the form as an edit form, which brings the email and note lists
                // and the toggle action.
                load()
            } else saved()
        }
    }

    companion object {
        private const val EXTRA_ID = "id"
        /**
         * Passing 0 opens the form for a new lector; any positive id opens that lector for
         * editing.
         */
        fun intent(context: Context, id: Int) =
            Intent(context, LectorEditActivity::class.java).putExtra(EXTRA_ID, id)
    }
}
