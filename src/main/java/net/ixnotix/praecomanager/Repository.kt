package net.ixnotix.praecomanager

import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONException

/**
 * The one place network calls become data. Each load is tried against the server
 * and, if that fails, answered from the disk cache instead, stamped with the time
 * the cached copy was saved so the caller can show it.
 *
 * Parsers take the raw JSON text, never an already-parsed tree: the cache stores
 * that text, so an offline load is exactly the same code path as an online one.
 *
 * One process-scoped instance, not per-screen state.
 */
object Repository {

    /** Memory entries are fresh for 5 minutes. */
    private const val MEMORY_FRESH_MS = 5 * 60 * 1000L

    private class Cached<T>(val value: Loaded<T>, val at: Long = System.currentTimeMillis()) {
        /**
         * Only values with no savedAt count as fresh. The disk fallback passes the cached copy's
         * savedAt, so such an answer is retried against the server on the next call.
         */
        val isFresh: Boolean get() = value.savedAt == null && System.currentTimeMillis() - at < MEMORY_FRESH_MS
    }

    private val memory = HashMap<String, Cached<*>>()

    /** Drops every value held in memory; the disk cache stays. */
    @Synchronized
    fun forgetLoaded() {
        memory.clear()
    }

    /** Drops the memory entries and wipes the disk cache too. */
    @Synchronized
    fun clear() {
        memory.clear()
        DiskCache.clear()
    }

    /**
     * GET [path], server first, cache on failure. Throws only when there is
     * neither.
     */
    fun <T> load(
        key: String,
        path: String,
        authenticated: Boolean = true,
        parse: (String) -> T,
    ): Loaded<T> = try {
        val body = Api.get(path, authenticated = authenticated)
        val parsed = parse(body)
        // Written only after parse succeeds, so a body that fails to parse never replaces a good
        // cached copy.
        DiskCache.write(key, body)
        Loaded(parsed)
    } catch (e: SessionExpiredException) {
        throw e // a cached answer must not mask "log in again"
    } catch (e: Exception) {
        // With no cached copy, the server's own error is rethrown. If the cached text fails to
        // parse, that error propagates instead.
        val cached = DiskCache.read(key) ?: throw e
        Loaded(parse(cached.text), cached.savedAt)
    }

    /** Memory tier in front of load: a fresh entry is returned unless [force] is set. */
    private fun <T> remembered(key: String, path: String, force: Boolean, parse: (String) -> T): Loaded<T> {
        // The lock covers only the lookup and the store, not the network call. Two callers may
        // both fetch, and the last store wins.
        @Suppress("UNCHECKED_CAST")
        synchronized(this) {
            (memory[key] as? Cached<T>)?.takeIf { !force && it.isFresh }?.let { return it.value }
        }
        val fresh = load(key, path, parse = parse)
        synchronized(this) { memory[key] = Cached(fresh) }
        return fresh
    }

    fun month(ym: YearMonth, force: Boolean = false): Loaded<MonthData> {
        // Month then two-digit year: March 2025 gives "0325".
        val param = "%02d%02d".format(ym.monthValue, ym.year % 100)
        return remembered("month-$ym", "${Config.CALENDAR_PATH}?op=calendar&calmonth=$param", force, Parse::month)
    }

    /**
     * Not kept in memory, so every call goes to the server first.
     */
    fun day(date: LocalDate): Loaded<DayExtras> =
        load("day-$date", "${Config.EDITOR_PATH}?op=shifts&date=$date", parse = Parse::dayExtras)

    fun lookups(force: Boolean = false): Loaded<Lookups> =
        remembered("lookups", "${Config.LOOKUPS_PATH}?op=lookups", force, Parse::lookups)

    fun positions(): Loaded<List<IdName>> =
        remembered("positions", "${Config.EDITOR_PATH}?op=positions", false, Parse::positions)

    /**
     * Position names from the "position" options table already held in memory,
     * without touching disk or network. Empty until that table has been loaded.
     */
    @Synchronized
    fun cachedPositionNames(): Map<Int, String> {
        @Suppress("UNCHECKED_CAST")
        val rows = memory["options-position"]?.value?.value as? List<OptionRow> ?: return emptyMap()
        // A row without a name shows as its id, e.g. "#7".
        return rows.associate { it.id to (it.values["name"] ?: "#${it.id}") }
    }

    fun pickableLectors(): Loaded<List<PickableLector>> =
        remembered("pickable", "${Config.EDITOR_PATH}?op=lectors", false, Parse::pickableLectors)

    fun colorChoices(): Loaded<List<IdName>> =
        remembered("colorChoices", "${Config.EDITOR_PATH}?op=colors", false, Parse::colorChoices)

    fun lectors(force: Boolean = false): Loaded<LectorList> =
        remembered("lectors", "${Config.LECTORS_PATH}?action=list&inactive=1&limit=1000", force, Parse::lectors)

    fun options(table: String, force: Boolean = false): Loaded<List<OptionRow>> =
        remembered("options-$table", "${Config.OPTIONS_PATH}?table=$table&includeInactive=1", force, Parse::options)

    /** The signed-in user's configuration, always fetched from the server. */
    @Throws(ApiException::class, JSONException::class)
    fun loadCurrentUser(): Me = Parse.currentUser(Api.get("${Config.USER_PATH}?op=read"))
}
