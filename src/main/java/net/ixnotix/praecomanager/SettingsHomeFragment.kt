/*
 * Builds the settings hub as a flat list of rows: section headings, each followed by tappable
 * cards, grouped into general, email, schedule and roster. Form sections open SettingsFormActivity
 * with a section key, and option tables open the OptionListFragment intent with a table name. The
 * colors card starts ColorsActivity directly. Each card passes its own title string to the screen
 * it launches.
 */
package net.ixnotix.praecomanager

import android.content.Context
import android.content.Intent

/** Settings hub — grouped tiles launching the individual settings screens. */
class SettingsHomeFragment : RowListFragment() {

    /**
     * The force flag is ignored, so the same static rows are rebuilt on every call, and the order
     * of additions is the on-screen order.
     */
    override fun loadRows(force: Boolean): List<Row> {
        val ctx = requireContext()
        val out = mutableListOf<Row>()

        out += Row.SectionHead(getString(R.string.settings_general))
        out += formCard(ctx, SettingsFormActivity.SITE, R.string.settings_site, R.string.settings_site_desc)
        out += formCard(ctx, SettingsFormActivity.SECURITY, R.string.settings_security, R.string.settings_security_desc)
        // Colors has no section key or table, so this card builds a plain Intent instead of using
        // formCard or listCard.
        out += Row.Card(
            title = getString(R.string.settings_colors),
            subtitle = getString(R.string.settings_colors_desc),
            onClick = { startActivity(Intent(ctx, ColorsActivity::class.java)) },
        )
        out += Row.SectionHead(getString(R.string.settings_email))
        out += formCard(ctx, SettingsFormActivity.SENDING, R.string.settings_sending, R.string.settings_sending_desc)
        out += formCard(ctx, SettingsFormActivity.REMINDERS, R.string.settings_reminders, R.string.settings_reminders_desc)
        out += formCard(ctx, SettingsFormActivity.COORDINATORS, R.string.settings_coord, R.string.settings_coord_desc)
        out += formCard(ctx, SettingsFormActivity.SERVER, R.string.settings_server, R.string.settings_server_desc)

        out += Row.SectionHead(getString(R.string.settings_schedule))
        // Each string here is passed as the table name to OptionListFragment.intent, so it must
        // match what that screen expects.
        out += listCard(ctx, "timeslots", R.string.settings_timeslots, R.string.settings_timeslots_desc)
        out += listCard(ctx, "position", R.string.settings_positions, R.string.settings_positions_desc)
        out += listCard(ctx, "availability", R.string.settings_availability, R.string.settings_availability_desc)
        out += listCard(ctx, "schedulenotes", R.string.settings_schedulenotes, R.string.settings_schedulenotes_desc)

        out += Row.SectionHead(getString(R.string.settings_roster))
        out += listCard(ctx, "rostersections", R.string.settings_rostersections, R.string.settings_rostersections_desc)
        out += listCard(ctx, "rosternotes", R.string.settings_rosternotes, R.string.settings_rosternotes_desc)
        return out
    }

    /**
     * title and desc are string resource IDs, and title is resolved twice: once for the card and
     * again inside onClick when tapped.
     */
    private fun formCard(ctx: Context, section: String, title: Int, desc: Int) = Row.Card(
        title = getString(title),
        subtitle = getString(desc),
        onClick = { startActivity(SettingsFormActivity.intent(ctx, section, getString(title))) },
    )

    /**
     * Same shape as formCard, but it targets OptionListFragment with a table name instead of a
     * section key.
     */
    private fun listCard(ctx: Context, table: String, title: Int, desc: Int) = Row.Card(
        title = getString(title),
        subtitle = getString(desc),
        onClick = { startActivity(OptionListFragment.intent(ctx, table, getString(title))) },
    )
}
