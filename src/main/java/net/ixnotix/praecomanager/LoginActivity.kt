/*
 * Signs the user in, or skips straight to the main screen when a session already exists. The
 * form's button and the keyboard Done key both call attemptLogin. attemptLogin checks the input,
 * marks the screen busy, and runs the login and session save through Background.run. Its onDone
 * callback clears the busy state, then either applies the returned language and opens the main
 * screen or shows the error text.
 */
package net.ixnotix.praecomanager

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

/** Sign-in screen shown when no session exists; saves the session on success. */
class LoginActivity : LocalizedActivity() {

    /**
     * These lateinit views are only assigned after the early return in onCreate, so nothing may
     * read them when a session already exists.
     */
    private lateinit var username: EditText
    private lateinit var password: EditText
    private lateinit var button: Button
    private lateinit var progress: ProgressBar
    private lateinit var error: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Already signed in?
        if (Session.isLoggedIn()) { openMain(); return }

        setContentView(R.layout.activity_login)
        applyEdgeToEdge()
        username = findViewById(R.id.username)
        password = findViewById(R.id.password)
        button = findViewById(R.id.login_button)
        progress = findViewById(R.id.login_progress)
        error = findViewById(R.id.login_error)

        // A missing extra defaults to false, so the expired message shows only when a launcher
        // sets EXTRA_EXPIRED to true.
        if (intent.getBooleanExtra(EXTRA_EXPIRED, false)) {
            showError(getString(R.string.session_expired))
        }
        // Open the privacy policy.
        findViewById<View>(R.id.privacy_link).setOnClickListener { openPrivacyPolicy(this) }
        button.setOnClickListener { attemptLogin() }
        // Returning true consumes the Done action; other actions return false and keep their
        // default handling.
        password.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { attemptLogin(); true } else false
        }
    }

    private fun attemptLogin() {
        // Only the username is trimmed, so a name of only spaces counts as empty, while spaces in
        // a password are kept.
        val u = username.text.toString().trim()
        val p = password.text.toString()
        if (u.isEmpty() || p.isEmpty()) {
            showError(getString(R.string.enter_credentials))
            return
        }
        // Disabling the button stops a second tap from starting another login while one is
        // running.
        setBusy(true)
        // The work block's value, the language code, reaches onDone as the Result's value; a
        // failure in login or save arrives as its exception.
        Background.run(
            work = {
                val session = Api.login(u, p)
                Session.save(session.token, session.userId, session.name)
                session.languageCode
            },
            onDone = { result ->
                setBusy(false)
                if (result.isSuccess) {
                    // Apply the user's preferred language, then enter the app.
                    AppLanguage.apply(result.getOrNull() ?: "")
                    openMain()
                }
                result.exceptionOrNull()?.let { showError(errorText(this, it)) }
            },
        )
    }

    private fun setBusy(busy: Boolean) {
        button.isEnabled = !busy
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        // A previous error is hidden only when an attempt starts; clearing busy leaves any new
        // error visible.
        if (busy) error.visibility = View.GONE
    }

    private fun showError(message: String) {
        error.text = message
        error.visibility = View.VISIBLE
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this screen, so Back does not return to the form.
        finish()
    }

    companion object {
        const val EXTRA_EXPIRED = "expired"
    }
}
