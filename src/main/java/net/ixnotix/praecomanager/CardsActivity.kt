/*
 * Fetches a month's lectors from the server and shows each one as a pre-checked checkbox with its
 * shift count. It then posts the checked ids, paper size and orientation to get a PDF, which it
 * opens. begin builds the form and runs a first load. loadList can be rerun from its button and
 * rebuilds the checkboxes and the id map together, which save later reads. Both requests stop with
 * an error status when no month is set.
 */
package net.ixnotix.praecomanager

import android.content.Intent
import android.content.Context
import android.widget.LinearLayout
import com.google.android.material.checkbox.MaterialCheckBox
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject

/**
 * Generates the lector cards PDF for a month: lists the lectors with their
 * shift counts for selection, then opens the downloaded PDF.
 */
class CardsActivity : FormActivity() {
    private lateinit var month: MonthField
    private lateinit var paper: Choice<String>
    private lateinit var orientation: Choice<String>
    private lateinit var listBox: LinearLayout
    /**
     * Maps lector id to its checkbox in server order, so save sends ids in list order; a repeated
     * id keeps only the last checkbox.
     */
    private val boxes = LinkedHashMap<Int, MaterialCheckBox>()

    override val screenTitle get() = getString(R.string.lector_cards)

    override fun begin() {
        month = form.monthField(
            R.string.month, R.string.year, yearMonth(intent))
        paper = form.choice(
            getString(R.string.paper_size),
            listOf("Letter" to getString(R.string.paper_letter),
                "A4" to getString(R.string.paper_a4),
                "Legal" to getString(R.string.paper_legal)), "Letter")
        orientation = form.choice(
            getString(R.string.orientation),
            listOf("L" to getString(R.string.landscape),
                "P" to getString(R.string.portrait)), "L")
        form.button(getString(R.string.cards_load)) { loadList() }
        form.hint(getString(R.string.cards_helper))
        listBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        form.root.addView(listBox)
        saveButton.setText(R.string.cards_generate)
        ready()
        // Loads the list at once for the month from the intent, so opening the screen needs no
        // tap.
        loadList()
    }

    private fun loadList() {
        val ym = month.value ?: return showStatus(getString(R.string.err_month), true)
        work({ JSONObject(Api.get(
            "${Config.CARDS_PATH}?op=list&month=${ym.monthValue}&year=${ym.year}")) }) { root ->
            listBox.removeAllViews()
            // Clearing the views and the map together keeps save from reading checkboxes left from
            // an earlier month.
            boxes.clear()
            val lectors = root.optJSONArray("lectors") ?: JSONArray()
            if (lectors.length() == 0) form.hint(getString(R.string.cards_none), listBox)
            for (i in 0 until lectors.length()) {
                val lector = lectors.getJSONObject(i)
                // Joins the present, non-empty name parts with spaces; a null salutation with
                // firstName Anna and lastName Berg gives Anna Berg.
                val name = listOf("salutation", "firstName", "lastName")
                    .filter { !lector.isNull(it) }
                    .map { lector.optString(it) }.filter { it.isNotEmpty() }.joinToString(" ")
                val count = lector.optInt("shift_count")
                boxes[lector.optInt("id")] = form.checkbox(
                    "$name – ${resources.getQuantityString(R.plurals.shift_count, count, count)}",
                    checked = true, parent = listBox)
            }
        }
    }

    override fun save() {
        val ym = month.value ?: return showStatus(getString(R.string.err_month), true)
        val ids = boxes.filterValues { it.isChecked }.keys.toList()
        if (ids.isEmpty()) return showStatus(getString(R.string.cards_need_lector), true)
        val body = JSONObject().put("month", ym.monthValue).put("year", ym.year)
            .put("lectors", JSONArray(ids))
            .put("page_format", paper.value).put("orientation", orientation.value)
        // The file name uses YearMonth text, so May 2024 gives Lector_Cards_2024-05.pdf.
        work({ Api.download(
            "${Config.CARDS_PATH}?op=pdf", "Lector_Cards_$ym.pdf", body) }) { openDownload(this, it) }
    }

    companion object {
        /**
         * Builds the launch intent carrying the month that begin reads back through yearMonth.
         */
        fun intent(context: Context, month: YearMonth) =
            Intent(context, CardsActivity::class.java).withMonth(month)
    }
}
