/*
 * Shows one month as a 42-cell calendar grid, with the selected day's rows listed below it. The
 * month and the selected day come back from saved state, and the cells are inflated once. After
 * that, renderGrid repaints them from the cached MonthData. loadRows fetches the month and the
 * day's extras through Repository, drops results that went stale mid-fetch, and builds the list
 * with rowsFor. onRowsShown then fixes the default selection and repaints. Tapping a cell goes
 * through select, and the arrow buttons go through changeMonth, and both end in reload.
 */
package net.ixnotix.praecomanager

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import net.ixnotix.praecomanager.Row.Buttons
import net.ixnotix.praecomanager.Row.Card
import net.ixnotix.praecomanager.Row.DayHeader
import net.ixnotix.praecomanager.Row.MassHead
import net.ixnotix.praecomanager.Row.Message
import net.ixnotix.praecomanager.Row.SectionHead
import java.time.LocalDate
import java.time.YearMonth

/**
 * The schedule month screen: a fixed calendar grid above the shared row list,
 * which shows the selected day.
 */
class ScheduleFragment : RowListFragment(R.layout.fragment_schedule), ScreenMenu {

    /** The month currently shown; persists across recreation. */
    private var month: YearMonth = YearMonth.now()

    /** The day whose rows are listed; null = nothing selected yet (resolved in [onRowsShown]). */
    private var selected: LocalDate? = null

    /** Last successfully fetched month — lets the calendar redraw without refetching. */
    @Volatile private var data: MonthData? = null

    /**
     * Save time reported with the last month fetch; rowsFor hands it to offlineNotice to decide
     * whether a notice row leads the list.
     */
    @Volatile private var savedAt: Long? = null

    private lateinit var label: TextView
    private lateinit var grid: GridLayout
    /**
     * One view per grid position, in order: cell i shows the date gridStart() plus i days.
     */
    private val cells = arrayListOf<View>()

    /**
     * Saved month and day are restored before the label and grid are drawn, and the cells exist
     * before renderGrid walks them; the superclass call comes last.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        savedInstanceState?.getString(STATE_MONTH)?.let { month = YearMonth.parse(it) }
        savedInstanceState?.getString(STATE_DAY)?.let { selected = LocalDate.parse(it) }
        label = view.findViewById(R.id.month_label)
        grid = view.findViewById(R.id.calendar_grid)
        view.findViewById<View>(R.id.prev_month).setOnClickListener { changeMonth(-1) }
        view.findViewById<View>(R.id.next_month).setOnClickListener { changeMonth(+1) }
        val inflater = LayoutInflater.from(requireContext())
        // Cells are added in order and the layout wraps them into rows; a cell's index alone
        // decides which date it shows.
        repeat(GRID_DAYS) {
            val cell = inflater.inflate(R.layout.cell_day, grid, false)
            grid.addView(cell)
            cells.add(cell)
        }
        updateLabel()
        renderGrid()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_MONTH, month.toString())
        selected?.let { outState.putString(STATE_DAY, it.toString()) }
    }

    override fun onCreateScreenMenu(menu: Menu, inflater: MenuInflater) =
        inflater.inflate(R.menu.schedule_menu, menu)

    override fun onScreenMenuItem(itemId: Int): Boolean {
        val ctx = requireContext()
        when (itemId) {
            R.id.action_autofill -> openEditor(AutofillActivity.intent(ctx, month))
            R.id.action_export -> startActivity(ExportActivity.intent(ctx, month))
            R.id.action_cards -> startActivity(CardsActivity.intent(ctx, month))
            R.id.action_counts -> startActivity(CountsFragment.intent(ctx, month))
            else -> return false
        }
        return true
    }

    /**
     * Clearing selected lets defaultSelection choose for the new month. Clearing data makes
     * onRowsShown skip repainting until the fetch lands. Meanwhile the grid is redrawn with no day
     * data and the list is emptied.
     */
    private fun changeMonth(delta: Long) {
        month = month.plusMonths(delta)
        selected = null
        data = null
        updateLabel()
        renderGrid()
        adapter.submit(emptyList())
        reload(false)
    }

    private fun updateLabel() {
        label.text = month.format(dateFormat(requireContext(), R.string.format_month_year))
            .capitalized(requireContext().appLocale)
    }

    override fun loadRows(force: Boolean): List<Row> {
        LiturgicalColors.load()
        val showing = month // compared after the fetch to drop stale results
        val m = Repository.month(showing, force)
        if (month != showing) return adapter.rows // month changed while loading; keep the current rows
        data = m.value
        savedAt = m.savedAt
        // Same rule as onRowsShown uses, so the day fetched here matches the one that will be
        // marked selected.
        val day = selected ?: defaultSelection()
        val detail = try {
            Repository.day(day).value
        } catch (e: SessionExpiredException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (day != (selected ?: defaultSelection())) return adapter.rows // changed day mid-load
        return rowsFor(day, detail)
    }

    override fun onRowsShown(rows: List<Row>) {
        if (data == null) return // month not loaded: leave the grid as it is
        // Pinning the default here keeps later loads on the same day even after the date rolls
        // over.
        if (selected == null) selected = defaultSelection()
        renderGrid()
    }

    /**
     * An existing selection wins. Otherwise it returns today if this month holds today, else the
     * month's first day. For example, paging one month back from today's month yields that month's
     * day 1.
     */
    private fun defaultSelection(): LocalDate {
        val today = LocalDate.now()
        val viewing = selected
        return if (viewing == null) if (YearMonth.from(today) == month) today
        else month.atDay(1) else viewing
    }

    /**
     * The grid is repainted first so the outline moves at once; placeholder rows without extras
     * replace the list until reload brings the fetched ones.
     */
    private fun select(date: LocalDate) {
        selected = date
        renderGrid()
        // Immediate transient rows for the chosen day, then the real fetch fills in.
        show(rowsFor(date, null))
        list.scrollToPosition(0)
        reload(false)
    }

    /**
     * dayOfWeek.value runs Monday=1 to Sunday=7, so taking it mod 7 makes weeks start on Sunday.
     * For example, a month starting on Wednesday (3) begins its grid 3 days earlier, and one
     * starting on Sunday (7 % 7 = 0) begins on the 1st.
     */
    private fun gridStart(): LocalDate =
        month.atDay(1).minusDays(month.atDay(1).dayOfWeek.value % 7L)

    /**
     * Six weeks always cover a month: at most 6 leading days plus 31 is 37, under 42. Leading and
     * trailing cells show neighbouring months' dates.
     */
    private fun renderGrid() {
        val byDate = data?.days?.associateBy { it.date } ?: emptyMap()
        val today = LocalDate.now()
        val density = resources.displayMetrics.density
        val start = gridStart()
        cells.forEachIndexed { i, cell ->
            val date = start.plusDays(i.toLong())
            val day = byDate[date]
            val inMonth = YearMonth.from(date) == month
            val isToday = date == today
            val isSelected = date == selected
            // True if any shift under any mass has no lector; the == true comparison turns a
            // missing day into false.
            val unassigned = day?.masses?.any { m -> m.shifts.any { it.lectorId == null } } == true
            val hasShifts = day?.masses?.any { it.shifts.isNotEmpty() } == true

            cell.findViewById<TextView>(R.id.cell_num).apply {
                text = "${date.dayOfMonth}"
                setBackgroundResource(if (isToday) R.drawable.bg_today else 0)
                setTextColor(getColor(if (isToday) R.color.praeco_cream else R.color.praeco_text))
                // Bold marks today and any day with an open shift.
                paint.isFakeBoldText = isToday || unassigned
            }
            cell.findViewById<TextView>(R.id.cell_mark).apply {
                // An open shift shows a hollow mark, which takes priority over the filled mark for
                // days that only have assigned shifts; days without shifts stay blank.
                text = when {
                    unassigned -> "○"
                    hasShifts -> "●"
                    else -> ""
                }
                setTextColor(if (unassigned) 0xFFB8860B.toInt() else getColor(R.color.praeco_text_muted))
            }
            // A fresh drawable per cell: fill from the liturgical colour class, or transparent
            // when the day is missing; outline 2dp on the selected date and zero width elsewhere.
            cell.background = GradientDrawable().apply {
                cornerRadius = 6 * density
                setColor(day?.colorClass?.let { LiturgicalColors.tint(it) } ?: Color.TRANSPARENT)
                setStroke(
                    if (isSelected) (2 * density).toInt() else 0,
                    getColor(R.color.praeco_brown)
                )
            }
            // Dimmed cells from adjacent months stay clickable.
            cell.alpha = if (inMonth) 1f else 0.45f
            cell.setOnClickListener { select(date) }
        }
    }

    private fun getColor(id: Int): Int = requireContext().getColor(id)

    /** The rows listed for one day. */
    private fun rowsFor(date: LocalDate, detail: DayExtras?): List<Row> {
        // Row order: optional offline notice, day header, add buttons, masses with their shifts,
        // unmatched shifts, events, notes, then a message when nothing is listed.
        val ctx = requireContext()
        val day = data?.days?.firstOrNull { it.date == date }
        val rows = arrayListOf<Row>()
        offlineNotice(ctx, savedAt)?.let { rows.add(it) }
        rows.add(DayHeader(date, day?.feast, day?.colorClass))
        rows.add(
            Buttons(
                listOf(
                    Action(getString(R.string.add_shift)) {
                        openEditor(ShiftEditActivity.newIntent(ctx, date))
                    },
                    Action(getString(R.string.add_event)) {
                        openEditor(EventEditActivity.intent(ctx, date, null))
                    },
                    Action(getString(R.string.add_note)) {
                        openEditor(DayNoteEditActivity.intent(ctx, date, null))
                    },
                )
            )
        )
        // Ids of shifts already listed under a mass, so that extras shifts with those ids are not
        // listed twice.
        val matched = HashSet<Int>()
        day?.masses.orEmpty().forEach { mass ->
            val heading = listOfNotNull(
                mass.name ?: getString(R.string.mass),
                mass.lectionary?.let { getString(R.string.lectionary_short, it) }
            ).joinToString(" ")
            rows.add(MassHead(heading))
            mass.shifts.forEach { shift ->
                matched.add(shift.id)
                rows.add(shiftRow(date, shift))
            }
        }
        // Detail shifts whose id matched no shift under a mass are listed under their own heading.
        val orphans = detail?.shifts.orEmpty().filter { it.id !in matched }
        if (orphans.isNotEmpty()) {
            rows.add(MassHead(getString(R.string.no_mass_heading)))
            orphans.forEach { rows.add(shiftRow(date, it)) }
        }
        val events = day?.events.orEmpty()
        if (events.isNotEmpty()) rows.add(SectionHead(getString(R.string.events_heading)))
        events.forEach { event ->
            rows.add(
                Card(
                    title = event.description.ifEmpty { getString(R.string.event) },
                    subtitle = event.timeLabel,
                    onClick = { openEditor(EventEditActivity.intent(ctx, date, event)) }
                )
            )
        }
        val notes = detail?.notes.orEmpty()
        if (notes.isNotEmpty()) rows.add(SectionHead(getString(R.string.manager_notes)))
        notes.forEach { note ->
            val range = if (note.start != null && note.end != null && note.start != note.end)
                getString(R.string.date_range, note.start, note.end) else null
            rows.add(
                Card(
                    title = note.lectorName.ifEmpty { "#${note.lectorId}" },
                    subtitle = note.note,
                    detail = range,
                    onClick = { openEditor(DayNoteEditActivity.intent(ctx, date, note)) }
                )
            )
        }
        // The message appears only if no mass, unmatched shift, event or note was added.
        if (day?.masses.isNullOrEmpty() && orphans.isEmpty() && events.isEmpty() && notes.isEmpty()) {
            rows.add(Message(getString(R.string.nothing_scheduled)))
        }
        return rows
    }

    private fun shiftRow(date: LocalDate, s: Shift): Row {
        // The formatted time is used when timeLabel can format s.time; otherwise the shift's own
        // label is used.
        val time = s.time?.let { timeLabel(requireContext(), it) ?: s.timeLabel } ?: s.timeLabel
        // Empty parts are dropped before joining, so a shift with only a position shows just that,
        // with no dash.
        val title = listOf(time, s.positionName ?: "")
            .filter { it.isNotEmpty() }
            .joinToString(" – ")
        // Shifts without a lector are highlighted, matching the hollow grid mark.
        return Card(
            title = title,
            subtitle = s.lectorName.ifEmpty { getString(R.string.unassigned) },
            detail = s.note,
            highlight = s.lectorId == null,
            onClick = { openEditor(ShiftEditActivity.editIntent(requireContext(), date, s)) }
        )
    }

    private companion object {
        /**
         * Bundle keys for the ISO strings written in onSaveInstanceState and parsed in
         * onViewCreated.
         */
        const val STATE_MONTH = "month"
        const val STATE_DAY = "day"
        const val GRID_DAYS = 42 // 6 rows × 7
    }
}
