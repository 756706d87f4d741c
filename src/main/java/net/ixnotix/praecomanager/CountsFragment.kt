/*
 * Shows, for one month, how many shifts each pickable lector holds, plus the count of open shifts.
 * loadRows fetches the month and the lectors from Repository and tallies shifts with countShifts.
 * It then adds an optional offline notice, a title, a section head at each group change and a card
 * per lector. intent stores the month as a string that the month getter parses back.
 */
package net.ixnotix.praecomanager

import android.content.Context
import android.content.Intent
import android.os.Bundle

import java.time.YearMonth

class CountsFragment : RowListFragment() {
    private val month: YearMonth
        get() = YearMonth.parse(requireArguments().getString(ARG_MONTH))

    override fun loadRows(force: Boolean): List<Row> {
        val loaded = Repository.month(month, force)
        val counts = countShifts(loaded.value)
        val lectors = Repository.pickableLectors().value
        val rows = mutableListOf<Row>()
        offlineNotice(requireContext(), loaded.savedAt)?.let(rows::add)
        rows += Row.Title(
            month.format(dateFormat(requireContext(), R.string.format_month_year))
                .capitalized(requireContext().appLocale),
            getString(R.string.open_shifts_count, counts[null] ?: 0),
        )
        val unassigned = getString(R.string.unassigned_group)
        var lastGroup: String? = null
        lectors.forEach { lector ->
            val group = lector.group ?: unassigned
            // A head is added only when the group changes, so lectors of one group must come next
            // to each other.
            if (group != lastGroup) {
                rows += Row.SectionHead(group)
                lastGroup = group
            }
            // Only active notes are shown, one per line, each as its text and its date range
            // joined by a dash.
            val notes = lector.notes.filter { it.active }.joinToString("\n") {
                listOfNotNull(it.note, dateRange(it.start, it.end)).joinToString(" – ")
            }
            rows += Row.Card(
                title = lector.name,
                detail = notes.ifEmpty { null },
                badge = (counts[lector.id] ?: 0).toString(),
            )
        }
        if (lectors.isEmpty()) rows += Row.Message(getString(R.string.no_lectors))
        return rows
    }

    /**
     * Returns null when neither bound is set, so the note line shows only its text.
     */
    private fun dateRange(start: String?, end: String?): String? = when {
        start != null && end != null -> getString(R.string.date_range, start, end)
        start != null -> getString(R.string.date_from, start)
        end != null -> getString(R.string.date_until, end)
        else -> null
    }

    companion object {
        private const val ARG_MONTH = "month"

        // Shifts without lector count toward the open (null) bucket.
        internal fun countShifts(data: MonthData): Map<Int?, Int> =
            buildMap {
                // Days not flagged inMonth are skipped.
                for (day in data.days) if (day.inMonth) {
                    // For example, two shifts of lector 5 and one without a lector give {5=2,
                    // null=1}.
                    for (mass in day.masses) for (shift in mass.shifts) merge(shift.lectorId, 1, Int::plus)
                }
            }

        fun intent(context: Context, month: YearMonth): Intent = HostActivity.intent(
            context,
            context.getString(R.string.shift_counts),
            CountsFragment::class.java,
            Bundle().apply { putString(ARG_MONTH, month.toString()) },
        )
    }
}
