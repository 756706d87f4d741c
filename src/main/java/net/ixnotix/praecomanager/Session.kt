/*
 * Stores the signed-in user's token, user id and display name in private shared preferences behind
 * a process-wide object, and handles an expired session by wiping that state and returning to
 * sign-in. init must run before any other Session call, because the preferences and context are
 * lateinit.
 */
package net.ixnotix.praecomanager

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import java.io.File

@SuppressLint("StaticFieldLeak")
object Session {

    private lateinit var prefs: SharedPreferences
    private lateinit var app: Context

    /**
     * Initializes the session.
     */
    fun init(context: Context) {
        app = context.applicationContext
        prefs = app.getSharedPreferences("praeco_session", Context.MODE_PRIVATE)
    }

    fun getToken(): String? = prefs.getString("token", null)
    fun getUserId(): Int = prefs.getInt("userId", 0)
    fun getDisplayName(): String = prefs.getString("name", "") ?: ""
    /**
     * Both must hold: a non-empty token and a positive id, so a missing id (read as 0) counts as
     * signed out.
     */
    fun isLoggedIn(): Boolean = !getToken().isNullOrEmpty() && getUserId() > 0

    fun save(token: String, userId: Int, name: String) {
        // apply writes to disk in the background, but the getters see the new values at once.
        prefs.edit().putString("token", token).putInt("userId", userId).putString("name", name).apply()
    }

    fun setName(name: String) { prefs.edit().putString("name", name).apply() }

    /**
     * Clears the session, the repository and the download cache.
     */
    fun clear() {
        prefs.edit().clear().apply()
        Repository.clear()
        // Deletes the downloads folder under the cache directory together with everything inside
        // it.
        File(app.cacheDir, "downloads").deleteRecursively()
    }
}

/**
 * Expired session: clears the session, opens sign-in in a new task and finishes this activity.
 */
fun sessionExpired(activity: Activity): Unit = with(activity) {
    // Without this guard, repeated expiry reports would clear the session and open sign-in more
    // than once.
    if (isFinishing) return
    Session.clear()
    startActivity(
        Intent(this, LoginActivity::class.java)
            .putExtra(LoginActivity.EXTRA_EXPIRED, true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    )
    finish()
}
