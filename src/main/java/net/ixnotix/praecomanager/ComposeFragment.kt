/*
 * Builds an email compose screen where the user picks recipients, writes a subject and rich body,
 * adds schedule PDF attachments and uploaded files, sets lector-tag and shift options, and then
 * posts everything to the send endpoint. onViewCreated creates the Form and the fields through
 * build, then loadBook fetches the address book and tag list in the background. The address-book
 * dialog edits a Recipients model that is copied to and from the three address boxes. Uploads,
 * file removals and sends each go through setBusy, and that shared counter enables the send
 * button. confirmSend reads the body HTML and asks for confirmation; sendNow posts the fields, and
 * showResult reports the outcome and clears the form after a full success.
 */
package net.ixnotix.praecomanager

import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText

import java.io.IOException
import java.time.YearMonth

/**
 * The lateinit views below are assigned only in onViewCreated and build, so reading any of them
 * before onViewCreated has run throws UninitializedPropertyAccessException.
 */
class ComposeFragment : Fragment(R.layout.part_form) {
    private lateinit var form: Form
    private lateinit var status: TextView
    private lateinit var progress: View
    private lateinit var send: MaterialButton
    private lateinit var fromLine: TextView
    private lateinit var toBox: TextInputEditText
    private lateinit var ccBox: TextInputEditText
    private lateinit var bccBox: TextInputEditText
    private lateinit var subject: TextInputEditText
    private lateinit var readReceipt: MaterialCheckBox
    private lateinit var deliveryReceipt: MaterialCheckBox
    private lateinit var lectorTags: MaterialCheckBox
    private lateinit var shiftsBox: MaterialCheckBox
    private lateinit var shiftsMonth: Choice<YearMonth>
    private lateinit var body: RichEditor
    private lateinit var scheduleList: LinearLayout
    private lateinit var fileList: LinearLayout
    private lateinit var uploadNote: TextView

    /**
     * Stays null until loadBook succeeds. While it is null, openBook and pickFile start a new load
     * instead of acting, and the user must tap again.
     */
    private var book: AddressBook? = null
    /**
     * While this list is empty, insertTag returns without opening a dialog.
     */
    private var tags: List<TagInfo> = emptyList()
    /** Uploads, removals and sends still running; send waits for all of them. */
    private var running = 0
    /**
     * Holds the recipients for the address-book dialog and for sending. The typed box text is the
     * current version until syncFromBoxes copies it in.
     */
    private val recipients = Recipients()
    private val schedules = ArrayList<ScheduleAttachment>()
    private val files = ArrayList<UploadedAttachment>()

    /**
     * Registered as a property initializer so the launcher exists before the fragment starts, as
     * AndroidX requires. A cancelled pick delivers null and is ignored.
     */
    private val picker = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let(::upload) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        form = Form(requireContext(), view.findViewById(R.id.form))
        status = view.findViewById(R.id.status)
        progress = view.findViewById(R.id.progress)
        // The form layout's shared save button is reused here and relabelled as the send button.
        send = view.findViewById(R.id.save)
        send.setText(R.string.send)
        send.setOnClickListener { confirmSend() }
        // build must run before loadBook, because the load callback writes into fromLine and
        // uploadNote.
        build()
        send.visibility = View.VISIBLE
        loadBook()
    }

    private fun loadBook() {
        Background.run({
            val b = Parse.addressBook(Api.get("${Config.LOOKUPS_PATH}?op=addressbook"))
            // The address book is paired with the repository's tag list, so both arrive together
            // in a single result.
            val lookups = Repository.lookups().value
            b to lookups.tags
        }) { result ->
            if (view == null) return@run
            result.onSuccess { (b, t) ->
                book = b
                tags = t
                fromLine.text = getString(
                    R.string.email_from,
                    if (b.fromName.isEmpty()) b.fromEmail else "${b.fromName} <${b.fromEmail}>",
                )
                // When scanning is on, the note shows the allowed size label. Otherwise it shows
                // the server's explanation of why uploads are unavailable.
                uploadNote.text = if (b.limits.scanEnabled) {
                    getString(R.string.uploads_allowed, b.limits.maxLabel)
                } else {
                    b.limits.scanMessage
                }
            }.onFailure {
                if (it is SessionExpiredException) sessionExpired(requireActivity())
                else showStatus(errorText(requireContext(), it), error = true)
            }
        }
    }

    private fun build() {
        // Shows a "…" placeholder in the sender line until loadBook fills in the real sender.
        fromLine = form.hint(getString(R.string.email_from, "…"))
        form.button(getString(R.string.address_book)) { openBook() }
        toBox = form.input(getString(R.string.email_to), inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        ccBox = form.input(getString(R.string.email_cc), inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        bccBox = form.input(getString(R.string.email_bcc), inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        form.hint(getString(R.string.recipients_hint))
        subject = form.input(getString(R.string.subject))

        readReceipt = form.checkbox(getString(R.string.read_receipt))
        deliveryReceipt = form.checkbox(getString(R.string.delivery_receipt))
        lectorTags = form.checkbox(getString(R.string.lector_tags))

        form.button(getString(R.string.insert_tag)) { insertTag() }
        body = form.rich(getString(R.string.body), html = "", heightDp = 320)

        form.section(getString(R.string.schedule_attachments))
        // Each list gets its own container on form.root, so renderAttachments can rebuild it
        // without touching the rest of the form.
        scheduleList = LinearLayout(requireContext()).also { it.orientation = LinearLayout.VERTICAL }
        form.root.addView(scheduleList)
        form.button(getString(R.string.add_schedule_attachment)) { addSchedule() }

        form.section(getString(R.string.file_attachments))
        fileList = LinearLayout(requireContext()).also { it.orientation = LinearLayout.VERTICAL }
        form.root.addView(fileList)
        form.button(getString(R.string.upload_file)) { pickFile() }
        // Starts empty and is filled by loadBook.
        uploadNote = form.hint("")

        // Enabling lector shifts also ticks the tag option and locks it.
        form.section(getString(R.string.lector_shifts))
        form.hint(getString(R.string.lector_shifts_warning))
        val month = YearMonth.now()
        // Offsets -1 through 4 give six choices, running from the previous month to four months
        // ahead.
        val months = (-1L..4L).map { delta ->
            val m = month.plusMonths(delta)
            m to m.format(dateFormat(requireContext(), R.string.format_month_year)).capitalized(
                requireContext().appLocale)
        }
        // Unticking the shifts box enables the tag box again but leaves it checked.
        shiftsBox = form.checkbox(getString(R.string.lector_shifts_enable)) { ticked ->
            if (ticked) lectorTags.isChecked = true
            lectorTags.isEnabled = !ticked
        }
        // The current month is preselected.
        shiftsMonth = form.choice(null, months, month)

        // Draws the empty-list hints before anything has been attached.
        renderAttachments()
    }

    private fun showStatus(text: String?, error: Boolean = false) {
        status.text = text
        status.setTextColor(
            requireContext().getColor(if (error) R.color.praeco_error else R.color.praeco_text_muted),
        )
        // A null or empty text hides the status line completely.
        status.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun syncFromBoxes() {
        recipients.load(toBox.value, ccBox.value, bccBox.value)
    }

    private fun syncToBoxes() {
        // Overwrites all three boxes with the model's lists, each joined with ", ".
        toBox.setText(recipients.to.joinToString(", "))
        ccBox.setText(recipients.cc.joinToString(", "))
        bccBox.setText(recipients.bcc.joinToString(", "))
    }

    private fun openBook() {
        val addresses = book
        if (addresses == null) {
            loadBook()
            return
        }
        // Typed addresses are copied into the model first; otherwise the write-back on dismiss
        // would discard them.
        syncFromBoxes()
        // Rows are rebuilt after every change so the dialog shows the
        // current roles.
        val adapter = RowAdapter()
        // Declared before it is assigned so the lambda can pass itself to the row actions. Each
        // tap then rebuilds the whole row list.
        lateinit var refresh: () -> Unit
        refresh = { adapter.submit(openBookRows(addresses) { refresh() }) }
        val list = androidx.recyclerview.widget.RecyclerView(requireContext()).apply {
            layoutManager = androidx.recyclerview.widget.LinearLayoutManager(requireContext())
            this.adapter = adapter
        }
        refresh()
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.address_book)
            .setView(list)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { syncToBoxes() }
            .show()
    }

    private fun openBookRows(addresses: AddressBook, refresh: () -> Unit): List<Row> {
        val rows = ArrayList<Row>()
        // The first row always holds the bulk actions, even when the book has no entries.
        rows.add(Row.Buttons(listOf(
            Action(getString(R.string.add_default)) {
                recipients.applyDefaults(addresses.entries)
                refresh()
            },
            Action(getString(R.string.bcc_all)) {
                recipients.bccAll(addresses.entries, addresses.fromEmail)
                refresh()
            },
            Action(getString(R.string.clear)) {
                recipients.clear()
                refresh()
            },
        )))
        if (addresses.entries.isEmpty()) {
            rows.add(Row.Message(getString(R.string.addrbook_none)))
        }
        for (entry in addresses.entries) {
            // The role "none" means the address is not a recipient, so the card gets no badge and
            // no highlight.
            val role = recipients.roleOf(entry.email)
            rows.add(Row.Card(
                title = entry.name,
                subtitle = entry.email,
                badge = if (role == "none") null else roleLabel(role),
                highlight = role != "none",
                actions = listOf("to", "cc", "bcc", "none").map { target ->
                    Action(roleLabel(target)) {
                        recipients.assign(entry.email, target)
                        refresh()
                    }
                },
            ))
        }
        return rows
    }

    /**
     * Any role other than to, cc or bcc gets the "none" label.
     */
    private fun roleLabel(role: String): String = getString(
        when (role) {
            "to" -> R.string.email_to
            "cc" -> R.string.email_cc
            "bcc" -> R.string.email_bcc
            else -> R.string.none
        },
    )

    private fun insertTag() {
        // A local copy keeps the index `which` tied to the exact list shown, even if `tags` is
        // replaced while the dialog is open.
        val list = tags
        if (list.isEmpty()) return
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.insert_tag)
            .setItems(list.map { "${it.description} — ${it.token}" }.toTypedArray()) { _, which ->
                body.insert(list[which].token)
            }
            .show()
    }

    /**
     * Unrecognised types fall back to the plain PDF label.
     */
    private fun scheduleTypeName(type: String): String = getString(
        when (type) {
            "pdf_cal" -> R.string.export_pdf_cal
            "pdf_bw" -> R.string.export_pdf_bw
            "pdf_cal_bw" -> R.string.export_pdf_cal_bw
            else -> R.string.export_pdf
        },
    )

    private fun renderAttachments() {
        // Both lists are rebuilt from scratch on every call, and each remove button holds on to
        // its own item.
        scheduleList.removeAllViews()
        if (schedules.isEmpty()) form.hint(getString(R.string.schedule_attachments_empty), parent = scheduleList)
        schedules.forEach { item ->
            val label = "${scheduleTypeName(item.type)} – ${item.month.format(dateFormat(requireContext(), R.string.format_month_year))}" +
                if (item.draft) " (${getString(R.string.draft)})" else ""
            form.button(getString(R.string.remove_item, label), parent = scheduleList) {
                // Schedule attachments exist only on this screen, so removing one is purely local;
                // uploaded files need a server call through removeFile.
                schedules.remove(item)
                renderAttachments()
            }
        }
        fileList.removeAllViews()
        if (files.isEmpty()) form.hint(getString(R.string.uploads_empty), parent = fileList)
        files.forEach { item ->
            form.button(getString(R.string.remove_item, "${item.name} (${item.sizeLabel})"), parent = fileList) {
                removeFile(item)
            }
        }
    }

    private fun addSchedule() {
        val ctx = requireContext()
        val holder = LinearLayout(ctx).also { it.orientation = LinearLayout.VERTICAL }
        val dialog = Form(ctx, holder)
        holder.setPadding(dialog.dp(20), dialog.dp(8), dialog.dp(20), 0)

        val now = YearMonth.now()
        // Offsets -1 through 6 give eight months, a wider range than the shifts chooser.
        val months = (-1L..6L).map { delta ->
            val m = now.plusMonths(delta)
            m to m.format(dateFormat(ctx, R.string.format_month_year)).capitalized(ctx.appLocale)
        }
        val month = dialog.choice(getString(R.string.month), months, now)
        val types = listOf("pdf", "pdf_bw", "pdf_cal", "pdf_cal_bw")
        // associateWith keeps the order of `types`. Each ticked type becomes its own attachment,
        // so ticking pdf and pdf_bw adds two entries with the same month and draft flag.
        val checks = types.associateWith { dialog.checkbox(scheduleTypeName(it)) }
        val draft = dialog.checkbox(getString(R.string.export_draft))

        AlertDialog.Builder(ctx)
            .setTitle(R.string.add_schedule_attachment)
            .setView(ScrollView(ctx).apply { addView(holder) })
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.add) { _, _ ->
                checks.filterValues { it.isChecked }.keys.forEach { type ->
                    schedules.add(ScheduleAttachment(type, month.value, draft.isChecked))
                }
                renderAttachments()
            }
            .show()
    }

    private fun pickFile() {
        val addresses = book ?: run {
            loadBook()
            return
        }
        // With scanning off, the picker never opens and the server's message is shown as an error.
        if (!addresses.limits.scanEnabled) {
            showStatus(addresses.limits.scanMessage, error = true)
            return
        }
        // Any MIME type may be picked; the size limit is checked when the file is staged.
        picker.launch(arrayOf("*/*"))
    }

    private fun upload(uri: Uri) {
        val ctx = requireContext()
        // The limits are read on the main thread before the background work starts. Without a
        // loaded book, the limit falls back to 0 and the label to an empty string.
        val max = book?.limits?.maxBytes ?: 0L
        val maxLabel = book?.limits?.maxLabel.orEmpty()
        setBusy(true)
        showStatus(getString(R.string.uploading))
        Background.run({
            // A null return from copyPicked is reported as the file being too large, using the
            // book's size label.
            val staged = copyPicked(ctx, uri, max)
                ?: throw ApiException(getString(R.string.upload_too_big, maxLabel))
            // The staged copy is deleted whether the upload succeeds or throws.
            try {
                val result = Api.upload(
                    Config.EMAIL_UPLOAD_PATH, "attachment", staged.name, staged.mime, staged.file,
                ).getJSONObject("attachment")
                UploadedAttachment(result.getString("token"), staged.name, result.optString("size_label"))
            } finally {
                staged.file.delete()
            }
        }) { result ->
            if (view == null) return@run
            // Balances the setBusy(true) above before the outcome is handled.
            setBusy(false)
            result.onSuccess {
                files.add(it)
                renderAttachments()
                showStatus(null)
            }
            result.onFailure { failed(it) }
        }
    }

    private fun removeFile(file: UploadedAttachment) {
        setBusy(true)
        Background.run({
            // The token is URL-encoded into the query, and the form body is empty.
            Api.postForm("${Config.EMAIL_UPLOAD_PATH}?op=delete&token=${Uri.encode(file.token)}", emptyList())
        }) { result ->
            if (view == null) return@run
            setBusy(false)
            // The entry is dropped from the list whether or not the delete succeeded. Only an
            // expired session is reported.
            files.remove(file)
            renderAttachments()
            result.onFailure { e ->
                if (e is SessionExpiredException) sessionExpired(requireActivity())
            }
        }
    }

    private fun setBusy(busy: Boolean) {
        // Nested work is counted. For example, an upload and a removal running together give 2,
        // and send is enabled again only when both have finished.
        running += if (busy) 1 else -1
        send.isEnabled = running == 0
        progress.visibility = if (running > 0) View.VISIBLE else View.GONE
    }

    private fun failed(e: Throwable) {
        if (e is SessionExpiredException) sessionExpired(requireActivity()) else
            showStatus(errorText(requireContext(), e), error = true)
    }

    private fun confirmSend() {
        // The typed boxes are parsed first, so the count reflects what is on screen.
        syncFromBoxes()
        if (recipients.count == 0) {
            showStatus(getString(R.string.err_no_recipient), error = true)
            return
        }
        val count = recipients.count
        // The body HTML arrives through a callback, and the dialog is built inside it.
        body.read { html ->
            val separate = lectorTags.isChecked || shiftsBox.isChecked
            val messages = arrayListOf(
                resources.getQuantityString(R.plurals.send_confirm, count, count),
            )
            if (separate) messages.add(getString(R.string.send_separately_note))
            if (!separate && TAG_PATTERN.containsMatchIn(html)) {
                messages.add(getString(R.string.lector_tags_warning))
            }
            AlertDialog.Builder(requireContext())
                .setMessage(messages.joinToString("\n\n"))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.send) { _, _ -> sendNow(html) }
                .show()
        }
    }

    private fun sendNow(html: String) {
        // The address lists are joined with ", ". Schedules are sent as a JSON array, and uploaded
        // files as objects that carry only their token.
        val fields = arrayListOf(
            "to" to recipients.to.joinToString(", "),
            "cc" to recipients.cc.joinToString(", "),
            "bcc" to recipients.bcc.joinToString(", "),
            "subject" to subject.value,
            "body" to html,
            "attachments_json" to org.json.JSONArray(schedules.map { it.toJson() }).toString(),
            "manual_attachments" to org.json.JSONArray(
                files.map { org.json.JSONObject().put("token", it.token) },
            ).toString(),
        )
        if (readReceipt.isChecked) fields.add("read_receipt" to "1")
        if (deliveryReceipt.isChecked) fields.add("delivery_receipt" to "1")
        if (lectorTags.isChecked) fields.add("enable_lector_tokens" to "1")
        // The month is sent in YearMonth.toString form (yyyy-MM), inside a small JSON object.
        if (shiftsBox.isChecked) {
            fields.add(
                "lector_shifts" to org.json.JSONObject()
                    .put("enabled", 1)
                    .put("month", shiftsMonth.value.toString())
                    .toString(),
            )
        }

        setBusy(true)
        showStatus(getString(R.string.sending))
        Background.run({
            // An API error without a status code is reported as an unsent result.
            try {
                // A five-minute timeout gives long multi-message sends time to finish.
                Parse.sendResult(Api.postForm(Config.EMAIL_SEND_PATH, fields, timeoutMs = 300_000))
            } catch (e: ApiException) {
                // Errors that carry a status code still fail the request.
                if (e.code != null) throw e
                SendResult(false, false, false, e.message, null, null, emptyList())
            }
        }) { result ->
            if (view == null) return@run
            setBusy(false)
            showStatus(null)
            result.onSuccess { showResult(it) }
            result.onFailure {
                // A transport error that is not an ApiException opens the unknown-outcome dialog;
                // an ApiException and other errors go to failed.
                when (it) {
                    is SessionExpiredException -> sessionExpired(requireActivity())
                    // A transport failure leaves the outcome of the send unknown.
                    is IOException -> if (it !is ApiException) {
                        AlertDialog.Builder(requireContext())
                            .setTitle(R.string.send_unknown_title)
                            .setMessage(R.string.send_unknown_body)
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                    } else failed(it)
                    else -> failed(it)
                }
            }
        }
    }

    private fun showResult(r: SendResult) {
        // The first matching case wins. For example, sent with 5 delivered and 2 failed gives the
        // partial message, even if the mail was also saved.
        val message = when {
            r.error != null -> getString(R.string.email_error, errorText(requireContext(), ApiException(r.error)))
            !r.sent -> getString(R.string.email_not_sent)
            (r.failed ?: 0) > 0 -> getString(R.string.email_partial, r.delivered ?: 0, r.failed ?: 0)
            r.saved && !r.savedFolder.isNullOrEmpty() ->
                getString(R.string.email_sent_saved_to, r.savedFolder)
            r.saved -> getString(R.string.email_sent_saved)
            else -> getString(R.string.email_sent)
        }
        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .apply {
                // The delivery-log button appears only when the server returned log lines.
                if (r.log.isNotEmpty()) {
                    setNeutralButton(R.string.delivery_log) { _, _ ->
                        AlertDialog.Builder(requireContext())
                            .setTitle(R.string.delivery_log)
                            .setMessage(r.log.joinToString("\n"))
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                    }
                }
            }
            .show()
        // The form is cleared only when the mail was sent and none failed. Partial or failed sends
        // keep everything on screen.
        if (r.sent && (r.failed ?: 0) == 0) reset()
    }

    /**
     * Clears recipients, text, options and attachments. The shifts month is left as it is, and
     * uploaded files are dropped locally without any delete call.
     */
    private fun reset() {
        recipients.clear()
        syncToBoxes()
        subject.setText("")
        body.clear()
        readReceipt.isChecked = false
        deliveryReceipt.isChecked = false
        shiftsBox.isChecked = false
        lectorTags.isChecked = false
        schedules.clear()
        files.clear()
        renderAttachments()
    }

    companion object {
        // Any embedded tag, in any of its spellings.
        val TAG_PATTERN = Regex(
            """##(?:lectors?\.[a-zA-Z0-9_]+|(?:id|nextShift|availability|name|phone1|phone2|email|note|rosternote|username|lastLogin)|upcomingShifts(?:\|\s*\d+)?)##""",
            RegexOption.IGNORE_CASE,
        )
    }
}
