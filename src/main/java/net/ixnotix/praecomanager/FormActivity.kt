/*
 * Base activity for edit screens. onCreate inflates the form layout, sets up the toolbar, builds a
 * Form over R.id.form, wires the save button to save() and only then calls begin(). Subclasses
 * build their fields in begin, call ready() to show the save button, run fetches and saves through
 * work(), and finish with saved(). The menu shows a delete item and a toggle item only while
 * onDelete and toggleAction are set; their setters invalidate the menu so it is rebuilt.
 */
package net.ixnotix.praecomanager

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton

/** Shared base for form screens: toolbar, status line, progress and a save button. */
abstract class FormActivity : LocalizedActivity() {

    protected lateinit var form: Form
    protected lateinit var saveButton: MaterialButton

    private lateinit var status: TextView
    private lateinit var progress: View

    /** When set, a delete item is offered in the options menu. */
    protected var onDelete: (() -> Unit)? = null
        set(value) { field = value; invalidateOptionsMenu() }

    /** Extra secondary action shown in the options menu. */
    protected var toggleAction: Action? = null
        set(value) { field = value; invalidateOptionsMenu() }

    /**
     * The string resource shown in the delete confirmation; subclasses may override it.
     */
    protected open val deleteConfirmText: Int = R.string.delete_confirm

    protected abstract val screenTitle: String

    protected abstract fun begin()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form)
        setSupportActionBar(findViewById(R.id.toolbar))
        applyEdgeToEdge(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = screenTitle

        form = Form(this, findViewById(R.id.form))
        status = findViewById(R.id.status)
        progress = findViewById(R.id.progress)
        saveButton = findViewById(R.id.save)
        saveButton.setOnClickListener { save() }

        // begin runs last, after every lateinit field is assigned, so it can use form, status and
        // the save button.
        begin()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.form_menu, menu)
        // This runs again after each invalidation, so the visibility follows the current onDelete
        // and toggleAction.
        menu.findItem(R.id.action_delete).isVisible = onDelete != null
        menu.findItem(R.id.action_toggle).run {
            isVisible = toggleAction != null
            title = toggleAction?.label
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // onDelete is read when the user confirms, not when the menu was built.
            R.id.action_delete -> AlertDialog.Builder(this)
                .setMessage(deleteConfirmText)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete) { _, _ -> onDelete?.invoke() }
                .show()
            R.id.action_toggle -> toggleAction?.run?.invoke()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        // No result is set, so the caller receives the default RESULT_CANCELED.
        finish()
        return true
    }

    /** Make the save button visible (call from begin() once ready). */
    protected fun ready() {
        // Until this is called, the save button keeps its visibility from the layout.
        saveButton.visibility = View.VISIBLE
    }

    /** Run an async fetch/save with a progress indicator, surfacing errors inline. */
    protected fun <T> work(run: () -> T, done: (T) -> Unit) {
        // Disabled while the work runs so a second tap cannot start an overlapping save.
        saveButton.isEnabled = false
        progress.visibility = View.VISIBLE
        // Any message from an earlier attempt is cleared when new work starts.
        showStatus(null)
        // The callback returns early if the activity is finishing or destroyed, so it never
        // touches dead views.
        Background.run(run) { result ->
            if (isFinishing || isDestroyed) return@run
            // The button is re-enabled before done runs, so done may call saved or start more
            // work.
            saveButton.isEnabled = true
            progress.visibility = View.GONE
            // An expired session goes to sessionExpired; any other failure is shown in the status
            // line in the error colour.
            result.onSuccess(done).onFailure { error ->
                if (error is SessionExpiredException) sessionExpired(this) else showStatus(errorText(this, error), error = true)
            }
        }
    }

    protected fun showStatus(text: String?, error: Boolean = false) {
        status.text = text
        status.setTextColor(getColor(if (error) R.color.praeco_error else R.color.praeco_text_muted))
        // Null or empty text hides the line, so showStatus(null) clears it.
        status.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    protected fun saved(message: Int = R.string.saved) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        // RESULT_OK tells the launching screen that something changed before this one closes.
        setResult(RESULT_OK)
        finish()
    }

    protected abstract fun save()
}
