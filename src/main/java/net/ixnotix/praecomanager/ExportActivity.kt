/*
 * Lets the user pick a month, an export format and a draft flag, then downloads the rendered
 * schedule from the calendar endpoint and opens the file. Each format choice stores a ready-made
 * query fragment, so save only appends month, year and the optional draft flag.
 */
package net.ixnotix.praecomanager

import android.content.Context
import android.content.Intent
import com.google.android.material.checkbox.MaterialCheckBox
import java.time.YearMonth

/** Exports the month's schedule as PDF or PNG. */
class ExportActivity : FormActivity() {

    private lateinit var month: MonthField
    private lateinit var kind: Choice<String>
    private lateinit var draft: MaterialCheckBox
    override val screenTitle get() = getString(R.string.export_schedule)

    override fun begin() {
        month = form.monthField(R.string.month, R.string.year, yearMonth(intent))
        kind = form.choice(
            getString(R.string.export_kind),
            listOf(
                "op=pdf" to getString(R.string.export_pdf),
                "op=pdf&nocolor=1" to getString(R.string.export_pdf_bw),
                "op=pdfcal" to getString(R.string.export_pdf_cal),
                "op=pdfcal&nocolor=1" to getString(R.string.export_pdf_cal_bw),
                "op=png" to getString(R.string.export_png),
                "op=pngweekend" to getString(R.string.export_png_weekend),
                "op=pngweekday" to getString(R.string.export_png_weekday)
            ),
            "op=pdf"
        )
        draft = form.checkbox(getString(R.string.export_draft))
        saveButton.setText(R.string.export_open)
        ready()
    }

    override fun save() {
        val m = month.value
        if (m == null) { showStatus(getString(R.string.err_month), true); return }
        val op = kind.value
        // Both the "op=pdf" and the "op=pdfcal" variants start with this prefix, so all four PDF
        // choices count as PDF.
        val isPdf = op.startsWith("op=pdf")
        // the draft watermark only applies to PDF exports
        val withDraft = if (draft.isChecked && isPdf) "&draft=1" else ""
        // monthValue is not zero-padded, so for March the black-and-white calendar choice with
        // draft gives "?op=pdfcal&nocolor=1&month=3&year=" followed by the year and "&draft=1".
        val url = "${Config.CALENDAR_PATH}?$op&month=${m.monthValue}&year=${m.year}$withDraft"
        // YearMonth prints as year-month, so the file name is that text after the prefix, with the
        // extension chosen by isPdf.
        val name = "Lector_Schedule_$m" + if (isPdf) ".pdf" else ".png"
        work({ Api.download(url, name) }) { openDownload(this, it) }
    }

    companion object {
        fun intent(context: Context, month: YearMonth): Intent =
            Intent(context, ExportActivity::class.java).withMonth(month)
    }
}
