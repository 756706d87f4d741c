package net.ixnotix.praecomanager

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.LocaleList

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
        val locales = Configuration(base.resources.configuration)
        locales.setLocales(LocaleList.forLanguageTags(code))
        return base.createConfigurationContext(locales)
    }
}
