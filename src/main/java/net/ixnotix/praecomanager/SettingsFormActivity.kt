/*
 * Builds one settings page whose inputs depend on the section passed in the intent, fills them
 * from the server's current settings, and writes back only the values that changed. begin fetches
 * the settings and lookups, then one builder adds inputs through helpers; each helper registers a
 * Field holding the shown value and a callback-style reader. save first checks the sent-folder
 * rule, then reads every field in order, collects the differences, and sends them one request per
 * setting. The server section also loads a mailbox folder list on demand and swaps the folder
 * picker in place.
 */
package net.ixnotix.praecomanager

import android.content.Context
import android.content.Intent
import android.text.InputType
import android.view.View
import android.widget.LinearLayout

import org.json.JSONObject

/**
 * One settings page.
 */
class SettingsFormActivity : FormActivity() {
    /**
     * Kept in the order the inputs were added; readAll visits them in that order, so changes are
     * sent in page order.
     */
    private val fields = mutableListOf<Field>()
    /**
     * Replaced once loading finishes; the builders read it through value(), so they must run after
     * that assignment.
     */
    private var settings = JSONObject()

    override val screenTitle get() = intent.getStringExtra(EXTRA_TITLE).orEmpty()
    /**
     * An unknown or missing section matches no branch in begin, which leaves the page with no
     * fields, so save reports no changes.
     */
    private val section get() = intent.getStringExtra(EXTRA_SECTION).orEmpty()

    override fun begin() {
        work({
            val data = JSONObject(Api.get(Config.SETTINGS_PATH))
            // A reply without "ok" set to true is treated as a failure before "settings" is read.
            if (!data.optBoolean("ok")) throw ApiException("load_failed", "load_failed")
            // Pairs the loaded settings with the lookups so the result block can destructure both.
            data.getJSONObject("settings") to Repository.lookups().value
        }) { (loaded, lookups) ->
            settings = loaded
            when (section) {
                SITE -> buildSite(lookups)
                SECURITY -> buildSecurity()
                SENDING -> buildSending()
                REMINDERS -> buildReminders(lookups)
                COORDINATORS -> buildCoordinators()
                SERVER -> buildServer()
            }
            // Called only after the chosen builder has added every input.
            ready()
        }
    }

    /**
     * A missing key or a JSON null both give "", so an unset value never shows up as the text
     * "null".
     */
    private fun value(name: String) = if (settings.isNull(name)) "" else settings.optString(name)

    private fun text(name: String, label: Int, help: Int? = null, inputType: Int = InputType.TYPE_CLASS_TEXT) {
        val input = form.input(getString(label), value(name), inputType)
        // The initial value is what the input showed, so an untouched input reads back equal and
        // is not sent.
        fields += Field(name, value(name)) { it(input.text.toString()) }
        help?.let { form.hint(getString(it)) }
    }

    private fun multiline(name: String, label: Int, help: Int? = null) {
        val input = form.multiline(getString(label), value(name), lines = 5)
        fields += Field(name, value(name)) { it(input.text.toString()) }
        help?.let { form.hint(getString(it)) }
    }

    private fun select(name: String, label: Int, options: List<Pair<String, String>>, help: Int? = null) {
        val current = value(name)
        // A stored value missing from the options is put first, labelled with itself, so the
        // picker can show it. For example, a timezone "Etc/Custom" that is not in the list becomes
        // the entry ("Etc/Custom", "Etc/Custom").
        val base = if (options.any { it.first == current }) options else listOf(current to current) + options
        val picker = form.choice(getString(label), base, current)
        fields += Field(name, current) { it(picker.value) }
        help?.let { form.hint(getString(it)) }
    }

    private fun toggle(name: String, label: Int, help: Int? = null) {
        // Any stored value other than "1" shows as off. The initial value is normalised to "0", so
        // an unset setting with an untouched switch compares equal and is skipped.
        val initial = value(name) == "1"
        val toggle = form.switch(getString(label), initial)
        fields += Field(name, if (initial) "1" else "0") { it(if (toggle.isChecked) "1" else "0") }
        help?.let { form.hint(getString(it)) }
    }

    /**
     * The box always starts empty and its initial value is "". The hint comes from the
     * "<name>_set" flag instead of the stored secret.
     */
    private fun password(name: String) {
        val input = form.password(getString(R.string.password))
        form.hint(getString(if (settings.optBoolean("${name}_set")) R.string.password_saved
                            else R.string.password_none))
        fields += Field(name, "") { it(input.text.toString()) }
    }

    private fun rich(name: String, label: Int, toolbar: String, help: Int? = null) {
        val editor = form.rich(getString(label), value(name), toolbar)
        // The editor's content arrives through a callback. HTML equal to the editor's baseline is
        // reported as UNCHANGED, which readAll drops.
        fields += Field(name, UNCHANGED) { done ->
            editor.read { html -> done(if (html == editor.baseline) UNCHANGED else html) }
        }
        help?.let { form.hint(getString(it)) }
    }

    private fun buildSite(lookups: Lookups) {
        text("pageTitle", R.string.site_page_title, R.string.site_page_title_help)
        text("pageTitleUnderline", R.string.site_page_subtitle, R.string.site_page_subtitle_help)
        text("icalTitle", R.string.site_ical_title, R.string.site_ical_title_help)
        // Only the label changes: "America/New_York" is shown as "America/New York", while the
        // stored value keeps the underscore.
        select("timezone", R.string.site_timezone,
            lookups.timezones.map { it to it.replace('_', ' ') }, R.string.site_timezone_help)
        // The empty key stands for the server default, and its label names that default. An unset
        // language therefore selects this entry.
        val languages = listOf("" to getString(R.string.site_language_default, lookups.serverDefaultLanguage)) +
                lookups.languages.entries.map { it.key to it.value }
        select("language", R.string.section_language, languages, R.string.site_language_help)
    }

    private fun buildSecurity() {
        // The numeric keyboard applies only to input; the value is still read and sent as a
        // string.
        text("loginTimeout", R.string.security_timeout, R.string.security_timeout_help,
            InputType.TYPE_CLASS_NUMBER)
        text("appLoginTimeout", R.string.security_app_timeout, R.string.security_app_timeout_help,
            InputType.TYPE_CLASS_NUMBER)
        text("loginFailedThreshold", R.string.security_failed, R.string.security_failed_help,
            InputType.TYPE_CLASS_NUMBER)
        text("loginLockoutTime", R.string.security_lockout, R.string.security_lockout_help,
            InputType.TYPE_CLASS_NUMBER)
    }

    private fun buildSending() {
        text("email_sendas", R.string.sending_send_as, R.string.sending_send_as_help)
        rich("email_signature", R.string.sending_signature, "simple", R.string.sending_signature_help)
    }

    private fun buildReminders(lookups: Lookups) {
        toggle("email_reminder_send", R.string.reminders_send, R.string.reminders_send_help)
        text("email_reminder_subject", R.string.subject)
        rich("email_reminder", R.string.body, "full", R.string.reminders_body_help)
        form.section(getString(R.string.reminders_tokens))
        // Lists the lookup tokens as read-only text, one per line; no field is registered for
        // them.
        form.hint(lookups.tags.joinToString("\n") { "${it.token} — ${it.description}" })
    }

    private fun buildCoordinators() {
        text("coord_email_prefix", R.string.coord_prefix, R.string.coord_prefix_help)
        multiline("coord_email_note", R.string.coord_note, R.string.coord_note_help)
    }

    private fun buildServer() {
        val security = listOf("none" to getString(R.string.none), "starttls" to "STARTTLS", "ssl" to "SSL/TLS")
        val auth = listOf("LOGIN", "PLAIN", "CRAM-MD5", "DIGEST-MD5", "OAUTH").map { it to it }
        // Runs twice, producing keys such as smtp_host and then imap_host, with the same labels
        // for both blocks.
        for (protocol in listOf("smtp", "imap")) {
            form.section(getString(if (protocol == "smtp") R.string.server_smtp else R.string.server_imap))
            if (protocol == "imap") form.hint(getString(R.string.server_imap_intro))
            text("${protocol}_host", R.string.server_host)
            text("${protocol}_port", R.string.server_port, inputType = InputType.TYPE_CLASS_NUMBER)
            // Only the SMTP picker gets a help line; for IMAP the help argument is null, so no
            // hint is added.
            select("${protocol}_tlsssl", R.string.server_encryption, security,
                if (protocol == "smtp") R.string.server_encryption_help else null)
            select("${protocol}_authentication", R.string.server_sign_in, auth)
            text("${protocol}_username", R.string.username)
            password("${protocol}_password")
        }
        // Placed after the loop so the sent-copy controls follow the IMAP block.
        sentCopies()
    }

    /**
     * The folder list loads only once the copies box is checked. While
     * copies are on, an empty folder choice in a loaded list blocks saving.
     */
    private fun sentCopies() {
        form.label(getString(R.string.server_sent_copies))
        val saved = value("imap_sent_folder")
        val toggle = form.checkbox(getString(R.string.server_save_sent), value("imap_save_sent") == "1")
        // Holds only the folder picker, so the picker can be removed and rebuilt after loading
        // without disturbing the other views.
        val holder = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        form.root.addView(holder)
        // Hidden until a folder load starts; it shows progress or the error.
        val status = form.hint("").apply { visibility = View.GONE }
        form.hint(getString(R.string.server_sent_folder_help))
        // Starts with just the saved folder, labelled with the prompt text when empty. It is a var
        // because a successful load replaces it, and the readers below always use the current
        // picker.
        var choice: Choice<String> = form.choice(null, listOf(saved to saved.ifEmpty {
            getString(R.string.server_sent_folder_choose) }), saved, holder)
        var loaded = false
        var loading = false

        // The picker stays usable only while copies are on and no load is running.
        fun lock() { choice.spinner.isEnabled = toggle.isChecked && !loading }

        // With selectSent true, an empty choice is replaced by the server's suggested sent folder.
        fun load(selectSent: Boolean) {
            loading = true
            lock()
            status.setTextColor(getColor(R.color.praeco_text_muted))
            status.text = getString(R.string.server_sent_folder_loading)
            status.visibility = View.VISIBLE
            // The mailbox lookup gets a longer timeout than the default request.
            Background.run({ Parse.sentFolders(Api.get("${Config.EMAIL_INBOX_PATH}?action=sent_folders",
                timeoutMs = 300_000)) }) { result ->
                // Skip if the screen has gone away meanwhile.
                if (isFinishing || isDestroyed) return@run
                // Cleared before the result is handled so that the lock() below can re-enable the
                // picker.
                loading = false
                result.onSuccess { data ->
                    val selected = choice.value
                    // The empty prompt comes first. A current choice the server did not list is
                    // appended so it is kept. For example, "Archive" with server folders Inbox and
                    // Sent gives the options prompt, Inbox, Sent, Archive.
                    val options = arrayListOf("" to getString(R.string.server_sent_folder_choose))
                    options += data.folders
                    if (selected.isNotEmpty() && data.folders.none { it.first == selected }) {
                        options += selected to selected
                    }
                    // If the server suggests no sent folder, the choice stays at the current one,
                    // possibly empty.
                    val preselect = if (selectSent && selected.isEmpty()) (data.sent ?: selected) else selected
                    holder.removeAllViews()
                    choice = form.choice(null, options, preselect, holder)
                    loaded = true
                    status.visibility = View.GONE
                }.onFailure {
                    if (it is SessionExpiredException) { sessionExpired(this); return@run }
                    status.setTextColor(getColor(R.color.praeco_error))
                    // loaded stays false, so turning the box off and on again retries the load.
                    status.text = getString(R.string.server_sent_folder_failed, errorText(this, it))
                }
                lock()
            }
        }

        toggle.setOnCheckedChangeListener { _, on ->
            if (on && !loaded && !loading) load(selectSent = true)
            lock()
        }
        lock()
        // Loads at once when copies were already on, keeping the saved folder instead of the
        // suggestion.
        if (toggle.isChecked) load(selectSent = false)

        fields += Field("imap_save_sent", if (toggle.isChecked) "1" else "0") {
            it(if (toggle.isChecked) "1" else "0") }
        fields += Field("imap_sent_folder", saved) { it(choice.value) }
        // Set here only; every other section keeps the default that never blocks saving.
        sentFolderMissing = { toggle.isChecked && loaded && choice.value.isEmpty() }
    }

    private var sentFolderMissing: () -> Boolean = { false }

    override fun save() {
        if (sentFolderMissing()) {
            showStatus(getString(R.string.server_sent_folder_required), error = true)
            return
        }
        // Starts the chained read at the first field with an empty change list.
        readAll(0, arrayListOf())
    }

    /**
     * Recurses through the callbacks because reads can be asynchronous; the next field is read
     * only after the current one reports, and send runs after the last.
     */
    private fun readAll(index: Int, changes: ArrayList<Pair<String, String>>) {
        if (index == fields.size) { send(changes); return }
        val field = fields[index]
        field.read { value ->
            // Passwords are write-only: an empty field keeps the stored one.
            val keep = field.name.endsWith("_password") && value.isEmpty()
            // A value is kept only when it is not the rich-editor marker, not an empty password,
            // and differs from what was shown.
            if (value != UNCHANGED && !keep && value != field.initial) changes += field.name to value
            readAll(index + 1, changes)
        }
    }

    private fun send(changes: List<Pair<String, String>>) {
        // Nothing changed, so no request is made and the "no changes" message is passed to saved.
        if (changes.isEmpty()) { saved(R.string.no_changes); return }
        work({
            for ((name, value) in changes) {
                // Sends one request per changed setting, each with the setting name and its new
                // value.
                Api.call(Config.SETTINGS_PATH, JSONObject().put("name", name).put("value", value))
            }
        }) { saved() }
    }

    /**
     * read receives a callback and must call it exactly once with the field's current value for
     * readAll to go on.
     */
    private class Field(val name: String, val initial: String, val read: ((String) -> Unit) -> Unit)

    companion object {
        private const val EXTRA_SECTION = "section"
        private const val EXTRA_TITLE = "title"
        /**
         * Public section keys, passed to intent() and matched by begin.
         */
        const val SERVER = "server"
        const val SITE = "site"
        const val COORDINATORS = "coord"
        const val SECURITY = "security"
        const val REMINDERS = "reminders"
        const val SENDING = "sending"
        /**
         * Marker for an untouched rich editor; readAll filters it out, so it is never sent.
         */
        private const val UNCHANGED = "\u0000unchanged"

        /**
         * Builds the launch intent with the section key and the title shown on the screen.
         */
        fun intent(context: Context, section: String, title: String): Intent =
            Intent(context, SettingsFormActivity::class.java)
                .putExtra(EXTRA_SECTION, section)
                .putExtra(EXTRA_TITLE, title)
    }
}
