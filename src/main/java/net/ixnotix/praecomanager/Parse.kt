/*
 * Turns server JSON responses into the app's model objects. Most public functions parse the body,
 * pass the root through ok, which throws ApiException unless the response reports success, and
 * then build models with the private accessors str, intOrNull and flag. These accessors treat a
 * missing key and a JSON null alike and fall back to null, a default or an empty list. The mail,
 * send-result, language-code, user and profile functions skip ok and either read errors themselves
 * or check "ok" directly. The shared time helpers normalizeTime, shiftTimeLabel and slotTitle turn
 * HHMM or HH:MM text into 12-hour labels for shifts and timeslots.
 */
package net.ixnotix.praecomanager

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * JSON → model functions: each takes a response body (or parsed root) and returns a model.
 * Decoding is tolerant: scalars may arrive as numbers or numeric strings, flags as
 * `"1"`/`"true"`/`"Y"`, and `time` as HHMM or HH:MM.
 */
internal object Parse {

    // ---- light accessors --------------------------------------------------------------------
    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key).trim().ifEmpty { null }
    /**
     * Reads the value as trimmed text and then parses it, so 7, "7" and " 7 " all give 7. A
     * decimal such as "7.5" or a non-numeric string gives null instead of throwing.
     */
    private fun JSONObject.intOrNull(key: String): Int? = if (isNull(key)) null else optString(key).trim().toIntOrNull()
    /**
     * A missing or null key gives the default. Otherwise only "1", "true" or "Y" count as true,
     * the last two in any case, so a JSON boolean true or the number 1 is true. The text is not
     * trimmed, so " 1", "0" and "yes" are all false.
     */
    private fun JSONObject.flag(key: String, default: Boolean = false): Boolean =
        if (isNull(key)) default else optString(key).let { it == "1" || it.equals("true", true) || it.equals("Y", true) }

    /**
     * Elements that are not JSON objects are skipped instead of failing, so the result can be
     * shorter than the array. A null array yields an empty list, which lets callers chain
     * optJSONArray straight into this without a null check.
     */
    private inline fun <T> JSONArray?.mapObjects(f: (JSONObject) -> T): List<T> {
        if (this == null) return emptyList()
        val out = ArrayList<T>(length())
        for (i in 0 until length()) { val o = optJSONObject(i) ?: continue; out.add(f(o)) }
        return out
    }

    /**
     * Each element is read as text, so numbers come back in their string form, and empty strings
     * are dropped.
     */
    private fun JSONArray?.strings(): List<String> {
        if (this == null) return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until length()) { val s = optString(i); if (s.isNotEmpty()) out.add(s) }
        return out
    }

    /**
     * Keeps keys in the order keys() yields them and reads each value as text. Empty values are
     * dropped, and a null object gives an empty map.
     */
    private fun JSONObject?.toStringMap(): Map<String, String> {
        if (this == null) return emptyMap()
        val out = LinkedHashMap<String, String>()
        keys().forEach { k -> val v = optString(k); if (v.isNotEmpty()) out[k] = v }
        return out
    }

    @Throws(ApiException::class)
    private fun ok(root: JSONObject, what: String) {
        // A top-level "ok" decides success. "success" is consulted only when "ok" is absent or
        // cannot be read as a boolean, and with neither present the response counts as failed. The
        // message names the resource through what, and "load_failed" is passed as the second
        // argument.
        if (!root.optBoolean("ok", root.optBoolean("success", false))) {
            throw ApiException("$what could not be loaded.", "load_failed")
        }
    }

    // ---- schedule ---------------------------------------------------------------------------
    /** Human label for a slot `time` (e.g. `10:30`, `1630`) as "AM"/"PM" ("10:30 AM", "4:30 PM"); the raw text if it isn't a valid time. */
    internal fun shiftTimeLabel(raw: String): String {
        // Invalid input returns the raw text unchanged, so callers can receive a label that is not
        // a time.
        val t = normalizeTime(raw) ?: return raw
        val h = t.substring(0, 2).toInt()
        // Hours 0 and 12 both print as 12. For example, "0005" gives "12:05 AM", "12:00" gives
        // "12:00 PM", and for "1630", 16 % 12 = 4 gives "4:30 PM". The hour is not zero-padded,
        // while the minutes keep their two digits.
        return "${if (h % 12 == 0) 12 else h % 12}:${t.substring(2)} ${if (h >= 12) "PM" else "AM"}"
    }

    /**
     * One shift. The display time is the server's `time_ampm`; without it, it is synthesized from
     * `time` via [shiftTimeLabel], or "" when there is no `time`.
     */
    private fun shift(o: JSONObject): Shift {
        // time keeps the raw server text and only the label is normalized. lectorName is "" when
        // both name parts are missing.
        val time = o.str("time")
        return Shift(
            id = o.optInt("id"),
            time = time,
            timeLabel = o.str("time_ampm") ?: time?.let { shiftTimeLabel(it) }.orEmpty(),
            note = o.str("note"),
            lectorId = o.intOrNull("lector"),
            lectorName = listOfNotNull(o.str("lector_first"), o.str("lector_last")).joinToString(" "),
            positionId = o.intOrNull("position"),
            positionName = o.str("position_name"),
            massId = o.intOrNull("mass")
        )
    }

    /**
     * Shifts nested under a mass go through the same shift mapping as the day-level shifts in
     * dayExtras.
     */
    private fun mass(o: JSONObject): Mass = Mass(
        id = o.optInt("id"), name = o.str("name"), url = o.str("url"), lectionary = o.str("lectionary"),
        shifts = o.optJSONArray("shifts").mapObjects(::shift)
    )

    /** A calendar month of schedule days (with their feasts, masses and events). */
    fun month(json: String): MonthData {
        val root = JSONObject(json)
        ok(root, "The schedule")
        // The date is read with getString and LocalDate.parse, so a day with no date or a non-ISO
        // date makes the whole month throw. Every other day field falls back to null, false or an
        // empty list instead.
        val days = root.optJSONArray("days").mapObjects { d ->
            Day(
                date = LocalDate.parse(d.getString("date")),
                inMonth = d.optBoolean("in_month"),
                colorClass = d.str("color_class"),
                feast = d.str("feast"),
                masses = d.optJSONArray("masses").mapObjects(::mass),
                events = d.optJSONArray("events").mapObjects { e ->
                    CalEvent(e.optInt("id"), e.str("time_iso"), e.str("time_ampm"), e.str("description").orEmpty(), e.intOrNull("color"))
                }
            )
        }
        // year and month default to 0, and label defaults to "", when absent.
        return MonthData(root.optInt("year"), root.optInt("month"), root.optString("label"), days)
    }

    /** One day's leaf rows: lector shifts + lector notes. */
    fun dayExtras(json: String): DayExtras {
        val root = JSONObject(json)
        ok(root, "The day")
        val shifts = root.optJSONArray("shifts").mapObjects(::shift)
        // Shifts use the same mapping as in month. Note dates stay raw strings, and lectorId
        // defaults to 0 when absent.
        val notes = root.optJSONArray("lector_notes").mapObjects { n ->
            DayNote(id = n.optInt("id"), lectorId = n.optInt("lector_id"),
                lectorName = n.str("lector_name").orEmpty(), note = n.str("note").orEmpty(),
                start = n.str("start_date"), end = n.str("end_date"))
        }
        return DayExtras(shifts, notes)
    }

    /** Schedule positions (id + name). */
    fun positions(json: String): List<IdName> {
        val root = JSONObject(json)
        ok(root, "The positions")
        // A missing name falls back to "#" plus the id, for example "#7", so every position has a
        // label.
        return root.optJSONArray("positions").mapObjects { o -> IdName(o.optInt("id"), o.str("name") ?: "#${o.optInt("id")}") }
    }

    /** One lector note (active flag defaults on when absent). */
    private fun lectorNote(n: JSONObject): LectorNote = LectorNote(
        id = n.optInt("id"), note = n.str("note").orEmpty(), start = n.str("start_date"),
        end = n.str("end_date"), sort = n.intOrNull("sort"), active = n.flag("active", true))

    /** Lector picker: id + name + `av_name` + notes. */
    fun pickableLectors(json: String): List<PickableLector> {
        val root = JSONObject(json)
        ok(root, "The lectors")
        // The name joins first and last name. With neither present it becomes "#" plus the id, so
        // a picker row is never blank. Each lector's notes default to active.
        return root.optJSONArray("lectors").mapObjects { o ->
            PickableLector(
                id = o.optInt("id"),
                name = listOfNotNull(o.str("firstName"), o.str("lastName")).joinToString(" ").ifEmpty { "#${o.optInt("id")}" },
                group = o.str("av_name"),
                notes = o.optJSONArray("notes").mapObjects { lectorNote(it) }
            )
        }
    }

    /** Available colors (`id`/`name`). */
    fun colorChoices(json: String): List<IdName> {
        val root = JSONObject(json)
        ok(root, "The colors")
        // Uses the same "#" plus id fallback as positions when a color has no name.
        return root.optJSONArray("colors").mapObjects { o -> IdName(o.optInt("id"), o.str("name") ?: "#${o.optInt("id")}") }
    }

    /** The color values read for each color row in [lookups]. */
    val COLOR_FIELDS = listOf("boldBackground", "boldText", "softBackground", "softText")

    /**
     * Reads weekdays, colors, the language map, the server default language, timezone strings and
     * tag token/description pairs from a single response. Weekday names fall back to "#" plus the
     * id.
     */
    fun lookups(json: String): Lookups {
        val root = JSONObject(json)
        ok(root, "The lists")
        val weekdays = root.optJSONArray("weekdays").mapObjects { o -> IdName(o.optInt("id"), o.str("name") ?: "#${o.optInt("id")}") }
        // Each color row maps every key in COLOR_FIELDS to its value, with "" for a missing one,
        // so the map always holds all four keys.
        val colors = root.optJSONArray("colors").mapObjects { o ->
            ColorRow(o.optInt("id"), o.str("name").orEmpty(), COLOR_FIELDS.associateWith { o.str(it).orEmpty() })
        }
        // languages becomes a key-to-text map only when it is a JSON object.
        // server_default_language becomes "" when absent, and empty timezone strings are dropped.
        return Lookups(weekdays, colors, root.optJSONObject("languages").toStringMap(), root.str("server_default_language") ?: "", root.optJSONArray("timezones").strings(),
                      root.optJSONArray("tags").mapObjects { o -> TagInfo(o.str("token").orEmpty(), o.str("description").orEmpty()) })
    }

    // ---- lectors ----------------------------------------------------------------------------
    fun lectors(json: String): LectorList {
        val root = JSONObject(json)
        ok(root, "The lectors")
        // Lector rows come from "data". fields holds every key in Lector.FIELDS, with "" for
        // missing values. active defaults to true, while manager, rostershow and email_reminder
        // default to false. An email without emailtype gets type 4. Non-integer entries in
        // timeslot_ids are read as 0 by optInt.
        val lectors = root.optJSONArray("data").mapObjects { o ->
            Lector(
                id = o.optInt("id"),
                name = listOfNotNull(o.str("firstName"), o.str("lastName")).joinToString(" "),
                fields = Lector.FIELDS.associateWith { o.str(it).orEmpty() },
                active = o.flag("active", true), manager = o.flag("manager"), rosterShow = o.flag("rostershow"),
                emailReminder = o.flag("email_reminder"),
                availabilityId = o.intOrNull("availability"), availabilityName = o.str("availability_name").orEmpty(),
                sectionId = o.intOrNull("rostersection"), sectionName = o.str("rostersection_name").orEmpty(),
                sort = o.intOrNull("sort"), imageUrl = o.str("img")?.let(::absoluteUrl),
                emails = o.optJSONArray("emails").mapObjects { e ->
                    LectorEmail(id = e.optInt("id"), email = e.str("email").orEmpty(),
                                type = e.intOrNull("emailtype") ?: 4, note = e.str("note").orEmpty())
                },
                notes = o.optJSONArray("notes").mapObjects { n -> lectorNote(n) },
                timeslotIds = (o.optJSONArray("timeslot_ids")?.let { a -> (0 until a.length()).map { a.optInt(it) } }) ?: emptyList()
            )
        }
        // Timeslot choices live under meta. When meta is missing, the null array makes mapObjects
        // return an empty list.
        val timeslots = root.optJSONObject("meta")?.optJSONArray("timeslots").mapObjects { t ->
            TimeslotChoice(id = t.optInt("id"), weekDay = t.optInt("weekDay"), time = t.str("time"),
                           positionName = t.str("position_name"), note = t.str("note"), active = t.flag("active", true))
        }
        return LectorList(lectors, timeslots)
    }

    // ---- generic option lists ----------------------------------------------------------------
    fun options(json: String): List<OptionRow> {
        val root = JSONObject(json)
        ok(root, "The list")
        // Every non-null key of a row, including id and active, is copied as text into the row's
        // map in keys() order. id and active are also parsed on their own, with active defaulting
        // to true.
        return root.optJSONArray("rows").mapObjects { r ->
            LinkedHashMap<String, String>().apply { r.keys().forEach { k -> if (!r.isNull(k)) put(k, r.optString(k)) } }.let { OptionRow(r.optInt("id"), r.flag("active", true), it) }
        }
    }

    // ---- organization notes / documents / events ---------------------------------------------
    private fun orgNote(o: JSONObject): OrgNote =
        OrgNote(o.optInt("id"), o.intOrNull("event_id"), o.str("title").orEmpty(), o.str("body").orEmpty(), o.optInt("sort"))

    fun orgNotes(json: String): List<OrgNote> {
        val root = JSONObject(json)
        ok(root, "The notes")
        return root.optJSONArray("notes").mapObjects { orgNote(it) }
    }

    /**
     * This overload parses a single-note response, while the JSONObject overload maps rows for
     * orgNotes and orgEvent. If "note" is missing after ok passes, getJSONObject throws
     * JSONException.
     */
    fun orgNote(json: String): OrgNote {
        val root = JSONObject(json)
        ok(root, "The note")
        return orgNote(root.getJSONObject("note"))
    }

    /**
     * file_size is read as a long that defaults to 0. The category, event title and public token
     * stay null when absent.
     */
    private fun orgDocument(o: JSONObject): OrgDocument = OrgDocument(
        o.optInt("id"), o.str("original_name").orEmpty(), o.str("mime_type").orEmpty(), o.optLong("file_size"),
        o.intOrNull("category_id"), o.str("category_name"), o.str("event_title"), o.str("public_token"),
        o.str("created_at").orEmpty())

    fun orgDocuments(json: String): List<OrgDocument> {
        val root = JSONObject(json)
        ok(root, "The documents")
        return root.optJSONArray("documents").mapObjects { orgDocument(it) }
    }

    fun orgCategories(json: String): List<OrgCategory> {
        val root = JSONObject(json)
        ok(root, "The categories")
        return root.optJSONArray("categories").mapObjects { o -> OrgCategory(o.optInt("id"), o.str("name").orEmpty(), o.optInt("sort")) }
    }

    /**
     * The embedded notes and documents reuse the row mappers, so an event's lists parse the same
     * way as the standalone lists.
     */
    private fun orgEvent(o: JSONObject): OrgEvent = OrgEvent(
        o.optInt("id"), o.str("title").orEmpty(), o.str("event_date").orEmpty(), o.str("event_time"), o.str("body").orEmpty(),
        o.optJSONArray("notes").mapObjects { orgNote(it) }, o.optJSONArray("documents").mapObjects { orgDocument(it) })

    fun orgEvents(json: String): List<OrgEvent> {
        val root = JSONObject(json)
        ok(root, "The events")
        return root.optJSONArray("events").mapObjects { orgEvent(it) }
    }

    fun orgEvent(json: String): OrgEvent {
        val root = JSONObject(json)
        ok(root, "The event")
        // A missing "event" object throws JSONException even when ok passed.
        return orgEvent(root.getJSONObject("event"))
    }

    // ---- checklists ---------------------------------------------------------------------------
    fun checklists(json: String): List<ChecklistSummary> {
        val root = JSONObject(json)
        ok(root, "The checklists")
        return root.optJSONArray("checklists").mapObjects { o ->
            ChecklistSummary(o.optInt("id"), o.str("title").orEmpty(), o.str("checklist_date").orEmpty(),
                             o.optInt("item_count"), o.optInt("checked_count"))
        }
    }

    fun checklist(json: String): Checklist {
        val root = JSONObject(json)
        ok(root, "The checklist")
        // getJSONObject makes a missing "checklist" throw. Each item's checked value goes through
        // flag and defaults to false.
        val c = root.getJSONObject("checklist")
        return Checklist(c.optInt("id"), c.str("title").orEmpty(), c.str("checklist_date").orEmpty(),
            c.optJSONArray("items").mapObjects { i ->
                ChecklistItem(i.optInt("id"), i.intOrNull("lector_id"), i.str("name").orEmpty(), i.flag("checked"))
            })
    }

    fun checklistLectors(json: String): List<ChecklistLector> {
        val root = JSONObject(json)
        ok(root, "The lectors")
        // Here active is read with optBoolean, defaulting to false, not with flag. So "1" or "Y"
        // is not taken as true, unlike the active fields elsewhere.
        return root.optJSONArray("lectors").mapObjects { o -> ChecklistLector(o.optInt("id"), o.str("label").orEmpty(), o.optBoolean("active")) }
    }

    // ---- content sections ---------------------------------------------------------------------
    fun contentSections(json: String): List<ContentSection> {
        val root = JSONObject(json)
        ok(root, "The content")
        // sort is kept as a string, and active defaults to true.
        return root.optJSONArray("rows").mapObjects { o ->
            ContentSection(o.optInt("id"), o.optInt("page"), o.str("name").orEmpty(), o.str("body").orEmpty(),
                           o.str("sort").orEmpty(), o.flag("active", true))
        }
    }

    // ---- activity log ------------------------------------------------------------------------
    /** The activity log, with total/page/pages from pagination. */
    fun logPage(json: String): LogPage {
        val root = JSONObject(json)
        ok(root, "The log")
        val rows = root.optJSONArray("rows").mapObjects { r ->
            LogEntry(date = r.str("date").orEmpty(), user = r.str("user").orEmpty(), action = r.str("action").orEmpty(), description = r.str("description").orEmpty(), ip = r.str("ip").orEmpty())
        }
        // total defaults to 0, while page and pages default to 1, so a response without pagination
        // reads as a single page.
        return LogPage(rows, root.optInt("total"), root.optInt("page", 1), root.optInt("pages", 1))
    }

    fun logFilters(json: String): LogFilters {
        val root = JSONObject(json)
        ok(root, "The log filters")
        // Both lists come from strings(), so empty entries are dropped.
        return LogFilters(root.optJSONArray("actions").strings(), root.optJSONArray("users").strings())
    }

    // ---- address book ------------------------------------------------------------------------
    /** The address book + the sender fields/attachment limit. */
    fun addressBook(json: String): AddressBook {
        val root = JSONObject(json)
        ok(root, "The address book")
        val upload = root.optJSONObject("upload")
        // Without an upload object the limits fall back to 0 bytes, an empty label, scanning off
        // and an empty message. An entry without a role gets "none".
        return AddressBook(
            fromEmail = root.str("from_email").orEmpty(), fromName = root.str("from_name").orEmpty(),
            limits = UploadLimits(upload?.optLong("max_bytes") ?: 0L, upload?.str("max_label").orEmpty(),
                                  upload?.optBoolean("scan_enabled") ?: false, upload?.str("scan_message").orEmpty()),
            entries = root.optJSONArray("rows").mapObjects { r -> BookEntry(r.str("name").orEmpty(), r.str("email").orEmpty(), r.str("role") ?: "none") })
    }

    // ---- email sending -----------------------------------------------------------------------
    /** A compose/test send result (`ok`/`sent`/`saved`/`error` + the log). */
    fun sendResult(root: JSONObject): SendResult = SendResult(
        ok = root.optBoolean("ok"), sent = root.optBoolean("sent"), saved = root.optBoolean("saved"),
        error = root.str("error"), delivered = root.intOrNull("delivered"), failed = root.intOrNull("failed"),
        log = root.optJSONArray("log").strings(), savedFolder = root.str("saved_folder"))

    /** Error shape `{"error": [..]}` (or a plain `{"error": "..."}`) → joined message. */
    private fun mailError(root: JSONObject): String? =
        root.optJSONArray("error")?.let { it.strings().joinToString("\n").ifEmpty { null } } ?: root.str("error")

    /** Mail folder names; throws the first server error when none come back. */
    @Throws(ApiException::class)
    fun mailFolders(json: String): List<String> {
        val root = JSONObject(json)
        val folders = root.optJSONArray("folders").mapObjects { it.str("name").orEmpty() }.filter { it.isNotEmpty() }
        // This throws only when no folder names came back and the errors array has a first entry.
        // With no folders and no errors, an empty list is returned. ok is not checked, so any
        // folders present are returned regardless of the other fields.
        if (folders.isEmpty()) root.optJSONArray("errors").strings().firstOrNull()?.let { throw ApiException(it) }
        return folders
    }

    /** A mail-folder page: total/offset, the rows, and an error message. */
    fun mailList(json: String): MailList {
        val root = JSONObject(json)
        // There is no ok check and nothing is thrown. A server error comes back in error through
        // mailError, which prefers an error array joined with newlines over a plain error string,
        // next to whatever rows were parsed.
        return MailList(
            total = root.optInt("total"), offset = root.optInt("offset"),
            messages = root.optJSONArray("messages").mapObjects { m ->
                MailMessageRow(m.optInt("uid"), m.str("subject").orEmpty(), m.str("from").orEmpty(), m.str("date").orEmpty(), m.optBoolean("seen"))
            },
            error = mailError(root))
    }

    fun mailMessage(json: String): MailMessage {
        val root = JSONObject(json)
        // html uses optString without trimming, so the body is kept as sent, or "" when missing.
        // Empty attachment names are dropped.
        return MailMessage(
            subject = root.str("subject").orEmpty(), from = root.str("from").orEmpty(), date = root.str("date").orEmpty(),
            html = root.optString("html"),
            attachments = root.optJSONArray("attachments").mapObjects { it.str("filename").orEmpty() }.filter { it.isNotEmpty() },
            error = mailError(root), to = root.str("to").orEmpty(), cc = root.str("cc").orEmpty())
    }

    /** Mail folders ([name, label] pairs) + the server's configured sent-mail folder. */
    fun sentFolders(json: String): SentFolders {
        val root = JSONObject(json)
        // Each folder becomes a (name, label) pair, with the label falling back to the name. Pairs
        // with an empty name are dropped.
        val folders = root.optJSONArray("folders").mapObjects { f -> f.str("name").orEmpty() to (f.str("label") ?: f.str("name").orEmpty()) }.filter { it.first.isNotEmpty() }
        if (folders.isEmpty()) {
            // Unlike mailFolders, an empty result always throws. The message comes from the errors
            // array's first entry, then from the error field via mailError, and otherwise
            // "load_failed" is used for both arguments.
            val message = root.optJSONArray("errors").strings().firstOrNull() ?: mailError(root)
            throw if (message != null) ApiException(message) else ApiException("load_failed", "load_failed")
        }
        // sent is null when the server names no sent-mail folder.
        return SentFolders(folders, root.str("sent"))
    }

    /** The `language_code` of a response. */
    fun languageCode(json: String): String = JSONObject(json).optString("language_code")

    /** The logged-in user's identity (id + display name + username). */
    @Throws(ApiException::class, JSONException::class)
    fun currentUser(json: String): Me {
        val root = JSONObject(json)
        // The user object is used only when "ok" is true. Otherwise, or when there is no user
        // object, this throws ApiException.
        val me = root.optJSONObject("user")?.takeIf { root.optBoolean("ok") }
            ?: throw ApiException("Could not load your profile.", "load_failed")
        val username = me.str("username").orEmpty()
        // getInt makes a missing or non-numeric id throw JSONException, as declared. The display
        // name is first and last name joined, or the username when both are missing, and the
        // username can itself be "".
        return Me(me.getInt("id"), (listOfNotNull(me.str("firstName"), me.str("lastName")).joinToString(" ")).ifEmpty { username }, username)
    }

    /** The logged-in user's own profile (`user`, timeslots, emails, availability options, languages). */
    fun profile(json: String): Profile {
        val root = JSONObject(json)
        // Uses the same gate as currentUser: the user object counts only when "ok" is true,
        // otherwise this throws.
        val u = root.optJSONObject("user")?.takeIf { root.optBoolean("ok") }
            ?: throw ApiException("Could not load your profile.", "load_failed")

        // Every key in Profile.FIELDS is present, with "" for a missing value.
        val fields = Profile.FIELDS.associateWith { u.str(it).orEmpty() }
        // A server-given title wins. Otherwise slotTitle builds one from weekDayName, weekDay and
        // time. meta joins the position name and note with " | ", for example "Lector | Vigil",
        // and is "" when both are missing.
        val timeslots = root.optJSONArray("timeslots").mapObjects { t ->
            Timeslot(id = t.optInt("id"), title = t.str("title") ?: slotTitle(t.str("weekDayName"), t.optInt("weekDay"), t.str("time")),
                     meta = listOfNotNull(t.str("position_name"), t.str("note")).joinToString(" | "),
                     active = t.flag("active", true))
        }
        // Membership is read from the user object, not the root, as a set, so duplicate ids
        // collapse. A missing array gives an empty set.
        val memberIds: Set<Int> = u.optJSONArray("timeslot_ids")?.let { a -> (0 until a.length()).map { a.optInt(it) }.toSet() } ?: emptySet()
        // id stays null when absent or null. emailtype defaults to 1 here, whereas lectors uses 4.
        // locked defaults to false.
        val emails = root.optJSONArray("emails").mapObjects { e ->
            ProfileEmail(id = if (e.isNull("id")) null else e.optInt("id"), email = e.str("email").orEmpty(),
                         type = if (e.isNull("emailtype")) 1 else e.optInt("emailtype", 1), note = e.str("note").orEmpty(),
                         locked = e.optBoolean("locked"))
        }
        val availability = root.optJSONArray("availability_options").mapObjects { o -> IdName(o.optInt("id"), o.str("name") ?: "#${o.optInt("id")}") }
        // The user's own language comes from the user object. The name and code maps and the site
        // defaults come from the root, each as "" or an empty map when absent.
        val language = Language(u.str("language").orEmpty(), root.optJSONObject("languages").toStringMap(), root.optJSONObject("language_codes").toStringMap(),
                                root.str("site_language").orEmpty(), root.str("site_language_code").orEmpty(), root.str("language_code").orEmpty())
        // can_bcc defaults to false, and the availability id stays null when the user has none.
        return Profile(fields, timeslots, memberIds, emails, root.optBoolean("can_bcc"), u.intOrNull("availability"), availability, language)
    }

    // ---- timeslot title formatting ----------------------------------------------------------
    /** Display title for a timeslot: `<day> @ <time>` (e.g. `Sunday @ 10:30 AM`), or just the day without a time. */
    internal fun slotTitle(dayName: String?, dayNumber: Int, rawTime: String?): String {
        // Without a day name the number is used, so (null, 3, "930") gives "Day 3 @ 9:30 AM".
        val day = dayName ?: "Day $dayNumber"
        // shiftTimeLabel returns unparseable text unchanged, so a time such as "noon" appears as
        // given after the "@". Only a null or empty time leaves just the day.
        val amPm = rawTime?.let { shiftTimeLabel(it) }.orEmpty()
        return if (amPm.isNotEmpty()) "$day @ $amPm" else day
    }

    /** Normalize a raw `HHMM`/`HH:MM` time to canonical `HHMM` (zero-padded), or null if invalid. */
    internal fun normalizeTime(raw: String?): String? {
        // Non-digits are stripped first, so "10:30" and "1030" both become "1030".
        val digits = raw?.filter { it.isDigit() } ?: return null
        // Three digits are zero-padded, so "9:05" becomes "905" and then "0905". Any other length,
        // such as "10:30:00" with six digits, is rejected.
        val padded = when (digits.length) { 4 -> digits; 3 -> "0$digits"; else -> return null }
        val h = padded.substring(0, 2).toInt(); val m = padded.substring(2).toInt()
        // Hours above 23 or minutes above 59 are rejected, so "2400" and "1260" both return null.
        return if (h in 0..23 && m in 0..59) padded else null
    }
}
