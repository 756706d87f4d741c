/*
 * Loads the signed-in user's profile, builds an editable form from it, and saves the edits back in
 * one JSON request. begin fills the class's fields: inputs keyed by the server's field names, the
 * availability choice, the held timeslot ids, the editable e-mail rows, the language choice and
 * two password boxes. save first checks the username and password pair locally. It then builds the
 * body from those same fields and maps known server error codes to this screen's strings. Finally
 * it updates the session name, reports a language change and finishes.
 */
package net.ixnotix.praecomanager

import android.text.InputType
import android.widget.LinearLayout
import android.widget.Toast

import com.google.android.material.textfield.TextInputEditText

import org.json.JSONArray
import org.json.JSONObject

/** The signed-in user's own record: details, availability, e-mail addresses, language and password. */
class ProfileActivity : FormActivity() {

    /**
     * id is null for an address added on this screen; note is carried back unchanged because the
     * form doesn't edit it.
     */
    private class EmailRow(val id: Int?, val note: String, val address: TextInputEditText, val type: Choice<Int>)

    private lateinit var profile: Profile
    /**
     * This map keeps insertion order and is keyed by the JSON names, so save sends each field
     * under the key it was read with.
     */
    private val inputs = LinkedHashMap<String, TextInputEditText>()
    private lateinit var availability: Choice<Int?>
    /**
     * This holds every selected slot id, including held inactive slots that have no checkbox, so
     * those are sent back on save.
     */
    private val selectedSlots = HashSet<Int>()
    private val emailRows = mutableListOf<EmailRow>()
    private lateinit var emailBox: LinearLayout
    private lateinit var language: Choice<String>
    private lateinit var current: TextInputEditText
    private lateinit var newPassword: TextInputEditText

    override val screenTitle: String get() = getString(R.string.my_profile)

    override fun begin() {
        work({ Parse.profile(Api.get("$PATH?op=read")) }) { p ->
            profile = p
            form.section(getString(R.string.section_personal))
            field("salutation", R.string.salutation)
            field("firstName", R.string.first_name)
            field("lastName", R.string.last_name)
            field("username", R.string.username, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)

            form.section(getString(R.string.section_contact))
            field("phone1", R.string.phone1, InputType.TYPE_CLASS_PHONE)
            field("phone2", R.string.phone2, InputType.TYPE_CLASS_PHONE)

            form.section(getString(R.string.section_address))
            field("address1", R.string.address1)
            field("address2", R.string.address2)
            field("city", R.string.city)
            field("state", R.string.state, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
            field("zip", R.string.zip, InputType.TYPE_CLASS_TEXT)

            form.section(getString(R.string.section_availability))
            // The first entry pairs null with the none label, and save sends that choice as JSON
            // null.
            availability = form.choice(getString(R.string.availability_hint),
                listOf<Pair<Int?, String>>(null to getString(R.string.availability_none)) +
                    p.availabilityOptions.map { it.id to it.name }, p.availability)

            form.section(getString(R.string.section_roster_availability))
            form.hint(getString(R.string.roster_availability_hint))
            // Inactive slots aren't offered, but the user keeps those already held.
            selectedSlots.addAll(p.timeslotIds)
            p.timeslots.filter { it.active }.forEach { slot ->
                form.checkbox(listOf(slot.title, slot.meta).filter { it.isNotEmpty() }.joinToString("\n"),
                    slot.id in selectedSlots) { on -> if (on) selectedSlots.add(slot.id) else selectedSlots.remove(slot.id) }
            }

            form.section(getString(R.string.section_email))
            form.hint(getString(R.string.email_hint))
            // Locked addresses are only shown; the server keeps them as they are.
            p.emails.filter { it.locked }.forEach { form.hint("${it.email} — ${typeName(it.type)}\n${getString(R.string.email_locked)}") }
            // Only unlocked addresses become EmailRows in this box, so locked ones never enter the
            // saved emails array. Removing a row drops just its own views.
            emailBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            form.root.addView(emailBox)
            p.emails.filter { !it.locked }.forEach { addEmail(it) }
            form.button(getString(R.string.add_email)) { addEmail(null) }

            form.section(getString(R.string.section_language))
            language = form.choice(getString(R.string.language_hint),
                listOf("" to getString(R.string.language_site_default)) + p.language.options.toList(), p.language.choice)

            form.section(getString(R.string.section_security))
            current = form.password(getString(R.string.current_password))
            newPassword = form.password(getString(R.string.new_password))
            ready()
        }
    }

    private fun field(key: String, label: Int,
                      type: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) {
        // A key missing from the profile starts as an empty box; the input is stored under that
        // key for save.
        inputs[key] = form.input(getString(label), profile.fields[key].orEmpty(), type)
    }

    private fun typeName(type: Int) = getString(when (type) {
        // Codes 1 to 3 read as To, Cc and Bcc; 4 and any other number read as none.
        1 -> R.string.email_to; 2 -> R.string.email_cc; 3 -> R.string.email_bcc; else -> R.string.email_none
    })

    /** An address with its type and a remove button; Bcc only where the site allows it. */
    private fun addEmail(e: ProfileEmail?) {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        emailBox.addView(box)
        // Bcc is offered where the site allows it, or when this address already uses it, so the
        // current type can still be shown. For example, canBcc false with type 2 offers 1, 2 and
        // 4.
        val types = listOfNotNull(1, 2, 3.takeIf { profile.canBcc || e?.type == 3 }, 4).map { it to typeName(it) }
        val row = EmailRow(e?.id, e?.note.orEmpty(),
            form.input(getString(R.string.email), e?.email.orEmpty(),
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, box),
            form.choice(getString(R.string.email_type), types, e?.type ?: 1, box))
        emailRows += row
        // Removing drops both the views and the row, so save no longer sends that address.
        form.button(getString(R.string.remove), parent = box) { emailBox.removeView(box); emailRows.remove(row) }
    }

    override fun save() {
        val username = inputs.getValue("username").value
        if (username.isEmpty()) { showStatus(getString(R.string.err_username_empty), true); return }
        val cur = current.text.toString()
        val pw = newPassword.text.toString()
        // The password changes only when either box is filled in.
        val pwError = when {
            // For example, a current password with an empty new one stops with the empty-password
            // error before any request is made.
            cur.isEmpty() && pw.isEmpty() -> null
            cur.isEmpty() -> R.string.err_current_required
            pw.isEmpty() -> R.string.err_password_empty
            pw.length < 8 -> R.string.err_password_short
            else -> null
        }
        if (pwError != null) { showStatus(getString(pwError), true); return }

        val body = JSONObject()
        inputs.forEach { (key, input) -> body.put(key, input.value) }
        // Availability "none" goes out as JSON null, and e-mail rows with an empty address box are
        // left out of the array.
        body.put("availability", availability.value ?: JSONObject.NULL)
            .put("timeslots", JSONArray(selectedSlots.toList()))
            .put("emails", JSONArray(emailRows.filter { it.address.value.isNotEmpty() }.map {
                JSONObject().put("id", it.id ?: JSONObject.NULL).put("email", it.address.value)
                    .put("emailtype", it.type.value).put("note", it.note)
            }))
            .put("language", language.value)
        // The password keys are added only when a new password was typed; the check above ensures
        // the current one is then filled too.
        if (pw.isNotEmpty()) body.put("current_password", cur).put("new_password", pw)
        // An error code missing from SERVER_ERRORS is rethrown as it came.
        work({
            // The server's error codes become this screen's texts.
            try { Api.call("$PATH?op=save", body) }
            catch (e: ApiException) { throw SERVER_ERRORS[e.message]?.let { ApiException(getString(it)) } ?: e }
        }) {
            // First and last name are joined by a space, skipping empty parts, and the username is
            // used when both are empty; an empty first name gives just the last name.
            Session.setName(listOf(inputs.getValue("firstName").value, inputs.getValue("lastName").value)
                .filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { username })
            Toast.makeText(this, R.string.profile_saved, Toast.LENGTH_SHORT).show()
            // A changed language comes back as OK, so the shell re-localizes.
            if (language.value != profile.language.choice &&
                AppLanguage.apply(profile.language.codeFor(language.value))) setResult(RESULT_OK)
            // RESULT_OK is set only when the language differed and AppLanguage.apply returned
            // true; otherwise the result is left as it was.
            finish()
        }
    }

    private companion object {
        const val PATH = Config.USER_PATH
        /**
         * The keys are the codes that the save call's ApiException may carry as its message.
         */
        val SERVER_ERRORS = mapOf(
            "username_empty" to R.string.err_username_empty,
            "username_taken" to R.string.err_username_taken,
            "availability_invalid" to R.string.err_availability,
            "email_invalid" to R.string.err_email_invalid,
            "email_duplicate" to R.string.err_email_duplicate,
            "email_too_many" to R.string.err_email_too_many,
            "email_type" to R.string.err_email_type,
            "language_invalid" to R.string.err_language_invalid,
            "language_unavailable" to R.string.err_language_unavailable,
            "current_required" to R.string.err_current_required,
            "current_wrong" to R.string.err_current_wrong,
            "password_empty" to R.string.err_password_empty,
            "password_short" to R.string.err_password_short,
        )
    }
}
