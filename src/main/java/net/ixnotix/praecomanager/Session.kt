package net.ixnotix.praecomanager

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import java.io.File

@SuppressLint("StaticFieldLeak")
object Session {

    /**
     * init() must run before any other call, or these lateinit fields throw.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var app: Context

    /**
     * Initialisierung der Session.
     */
    fun init(context: Context) {
        // Holds only the application context, so this singleton never keeps an Activity alive.
        app = context.applicationContext
        prefs = app.getSharedPreferences("praeco_session", Context.MODE_PRIVATE)
    }

    fun getToken(): String? = prefs.getString("token", null)
    fun getUserId(): Int = prefs.getInt("userId", 0)
    fun getDisplayName(): String = prefs.getString("name", "") ?: ""
    /**
     * Needs both a non-empty token and a user id above 0. 0 is the default when none is stored.
     */
    fun isLoggedIn(): Boolean = !getToken().isNullOrEmpty() && getUserId() > 0

    fun save(token: String, userId: Int, name: String) {
        prefs.edit().putString("token", token).putInt("userId", userId).putString("name", name).apply()
    }

    fun setName(name: String) { prefs.edit().putString("name", name).apply() }

    /**
     * Session, Repository und Download-Cache leeren.
     */
    fun clear() {
        // apply() writes asynchronously.
        prefs.edit().clear().apply()
        Repository.clear()
        File(app.cacheDir, "downloads").deleteRecursively()
    }
}
