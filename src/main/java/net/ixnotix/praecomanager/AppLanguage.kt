package net.ixnotix.praecomanager

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.LocaleList
import androidx.annotation.StringRes

import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The app-local language override. "" (the default) follows the system language.
 */
object AppLanguage {
    private const val KEY = "language"

    private val prefs: SharedPreferences
        get() = ManagerApp.instance.getSharedPreferences("praeco_settings", Context.MODE_PRIVATE)

    /** Current BCP-47 language tag, or "" for the system language. */
    fun getCode(): String = prefs.getString(KEY, "") ?: ""

    /** Sets the language. Returns true when it changed; an empty code is ignored. */
    fun apply(newCode: String?): Boolean {
        val code = newCode?.trim().orEmpty()
        // An empty code never resets to the system language. Repeating the stored code returns
        // false without writing.
        if (code.isEmpty() || code == getCode()) return false
        prefs.edit().putString(KEY, code).apply()
        // Runs only when the stored code actually changed.
        Repository.forgetLoaded()
        return true
    }

    /**
     * The context whose resources resolve in the chosen language.
     */
    fun context(base: Context): Context {
        val code = getCode()
        if (code.isEmpty()) return base
        // Copied so the base context's own configuration is left unchanged.
        val config = Configuration(base.resources.configuration)
        config.setLocales(LocaleList.forLanguageTags(code))
        return base.createConfigurationContext(config)
    }
}

/** The locale of the selected app language (system locale when following the system). */
val Context.appLocale: Locale get() = resources.configuration.locales[0]

/** A date formatter for the selected app language. */
fun dateFormat(context: Context, @StringRes patternRes: Int): DateTimeFormatter =
    DateTimeFormatter.ofPattern(context.getString(patternRes), context.appLocale)

/** Sentence case: title-cases the first character if it is lower case. */
fun String.capitalized(locale: Locale): String =
    replaceFirstChar { if (it.isLowerCase()) it.titlecase(locale) else it.toString() }

/**
 * Localized message for an API failure. Matches the machine-readable [ApiException.code] first,
 * then the exception text, and falls back to [R.string.err_save_failed].
 */
fun errorText(context: Context, e: Throwable): String = with(context) {
    // Any other throwable, including a plain IOException, counts as a connection failure, so its
    // own message is never shown.
    if (e !is ApiException) return getString(R.string.no_connection)
    // The server code is checked first. A null or unmatched code falls through to matching the
    // message text. app_unavailable shows the same text as server_outdated.
    when (e.code) {
        "invalid_credentials" -> return getString(R.string.err_invalid_credentials)
        "locked" -> return getString(R.string.err_locked)
        "not_manager" -> return getString(R.string.err_not_manager)
        "app_unavailable" -> return getString(R.string.err_server_outdated)
        "login_failed" -> return getString(R.string.err_login_failed)
        "load_failed" -> return getString(R.string.err_load_failed)
        "server_error" -> return getString(R.string.err_server, e.status)
        "server_outdated" -> return getString(R.string.err_server_outdated)
    }
    // Unknown messages are shown verbatim. An empty or null message falls back to the generic save
    // failure.
    return when (e.message) {
        "virus_detected" -> getString(R.string.err_virus)
        "file_too_large" -> getString(R.string.err_file_too_large)
        "file_type_not_allowed" -> getString(R.string.err_file_type)
        "not_found" -> getString(R.string.err_not_found)
        "scan_failed", "scan_unavailable" -> getString(R.string.err_scan)
        "invalid_position" -> getString(R.string.err_position)
        "invalid_name", "name_required", "title_required", "note_required" -> getString(R.string.err_required)
        "invalid_date", "invalid_start_date", "invalid_end_date", "invalid_day_date" -> getString(R.string.err_date)
        "invalid_time" -> getString(R.string.err_time)
        "" -> getString(R.string.err_save_failed)
        else -> e.message ?: getString(R.string.err_save_failed)
    }
}
