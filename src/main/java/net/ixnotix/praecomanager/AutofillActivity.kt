/*
 * Collects a target month, a fill mode and a dry-run flag, sends one autofill request and shows
 * the counts that come back. begin() builds the fields and shows the source-month block only in
 * "prev_month" mode. save() turns the fields into a JSON body and asks for confirmation unless it
 * is a dry run. showResult() turns the reply into a dialog, and only a real run sets RESULT_OK and
 * closes the screen.
 */
package net.ixnotix.praecomanager

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import com.google.android.material.checkbox.MaterialCheckBox

import java.time.YearMonth

import org.json.JSONObject

/** Autofill: fills the target month from timeslots or from a source month. */
class AutofillActivity : FormActivity() {

    override val screenTitle get() = getString(R.string.autofill)

    private lateinit var target: MonthField
    private lateinit var mode: Choice<String>
    private lateinit var source: MonthField
    private lateinit var sourceBox: LinearLayout
    private lateinit var dryRun: MaterialCheckBox

    override fun begin() {
        val startMonth = yearMonth(intent)
        target = form.monthField(R.string.target_month, R.string.target_year, startMonth)
        mode = form.choice(
            getString(R.string.autofill_source),
            listOf(
                "timeslots" to getString(R.string.autofill_from_timeslots),
                "prev_month" to getString(R.string.autofill_from_prev),
            ),
            "timeslots",
        )

        // The source-month field and its hint share this container, so one visibility change hides
        // both together.
        sourceBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        form.root.addView(sourceBox)
        // Default source month: the one before the target month.
        source = form.monthField(R.string.source_month, R.string.source_year,
            startMonth.minusMonths(1), sourceBox)
        form.hint(getString(R.string.autofill_source_hint), sourceBox)

        mode.spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Visibility follows the selected key from mode.value rather than the list
                // position pos.
                sourceBox.visibility =
                    if (mode.value == "prev_month") View.VISIBLE else View.GONE
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        dryRun = form.checkbox(getString(R.string.autofill_dry_run))
        form.hint(getString(R.string.autofill_info))
        saveButton.setText(R.string.autofill_run)
        ready()
    }

    override fun save() {
        // If the target month is null, an error status is shown and no request is built.
        val t = target.value ?: return showStatus(getString(R.string.err_month), true)
        val body = JSONObject()
            .put("month", t.monthValue).put("year", t.year)
            .put("dry_run", dryRun.isChecked)
            .put("mode", mode.value)
        // The src_month and src_year fields are sent only in "prev_month" mode, and a null source
        // month stops the whole save.
        if (mode.value == "prev_month") {
            val s = source.value ?: return showStatus(getString(R.string.err_month), true)
            body.put("src_month", s.monthValue).put("src_year", s.year)
        }

        val dry = dryRun.isChecked
        // The request is kept as a closure so it can start either right away or from the dialog's
        // positive button.
        val run = {
            work(
                { Api.call("${Config.EDITOR_PATH}?op=autofill", body, 300_000) },
                { showResult(it, dry) }
            )
        }

        // A dry run starts at once. A real run first shows the formatted target month for
        // confirmation, and Cancel sends nothing.
        if (dry) run()
        else AlertDialog.Builder(this)
            .setMessage(getString(R.string.autofill_confirm,
                t.format(dateFormat(this, R.string.format_month_year))))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.autofill_run) { _, _ -> run() }
            .show()
    }

    private fun showResult(r: JSONObject, dry: Boolean) {
        val lines = mutableListOf<String>()
        if (dry) lines += getString(R.string.autofill_dry_tag)
        // optInt returns 0 for missing keys, so a reply without counts shows zeros instead of
        // failing.
        lines += getString(R.string.autofill_created,
            r.optInt("created"), r.optInt("skipped_existing"))
        // The extra line depends on the mode in the reply, not on the form's current choice.
        if (r.optString("mode") == "prev_month")
            lines += getString(R.string.autofill_extra,
                r.optInt("created_prev_month"), r.optInt("created_fallback"))

        val d = AlertDialog.Builder(this)
            .setTitle(R.string.autofill)
            .setMessage(lines.joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null)
        // After a dry run the form stays open so the user can adjust it and run again.
        if (!dry) {
            setResult(RESULT_OK)
            d.setOnDismissListener { finish() }
        }
        d.show()
    }

    companion object {
        fun intent(ctx: Context, month: YearMonth) =
            Intent(ctx, AutofillActivity::class.java).withMonth(month)
    }
}
