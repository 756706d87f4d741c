/*
 * Builds the rows of the More tab: a greeting title, three cards that open HostActivity hosting a
 * given fragment class, and an account section whose cards call MainActivity or the privacy-policy
 * helper.
 */
package net.ixnotix.praecomanager

import android.content.Intent

/** "More" tab: greeting, content/settings/log shortcuts and account actions. */
class MoreFragment : RowListFragment() {

    /**
     * The intent lambda runs only when the card is tapped, so the Intent is built on each click
     * rather than while the rows are loaded.
     */
    private fun openCard(
        titleRes: Int,
        descRes: Int,
        intent: () -> Intent,
    ): Row {
        return Row.Card(
            getString(titleRes), subtitle = getString(descRes),
            onClick = { startActivity(intent()) },
        )
    }

    /**
     * The force flag is ignored and the same list is built on every call; the profile and logout
     * cards do nothing when the activity is not a MainActivity, because of the safe cast.
     */
    override fun loadRows(force: Boolean): List<Row> {
        val ctx = requireContext()
        return listOf(
            Row.Title(getString(R.string.greeting, Session.getDisplayName()), null),
            openCard(R.string.content_title, R.string.content_desc) {
                HostActivity.intent(ctx, getString(R.string.content_title), ContentFragment::class.java)
            },
            openCard(R.string.settings, R.string.settings_desc) {
                HostActivity.intent(ctx, getString(R.string.settings), SettingsHomeFragment::class.java)
            },
            openCard(R.string.log_title, R.string.log_desc) {
                HostActivity.intent(ctx, getString(R.string.log_title), LogFragment::class.java)
            },
            Row.SectionHead(getString(R.string.account)),
            Row.Card(getString(R.string.my_profile), onClick = {
                (activity as? MainActivity)?.openProfile()
            }),
            Row.Card(getString(R.string.log_out), onClick = {
                (activity as? MainActivity)?.confirmLogout()
            }),
            Row.Card(getString(R.string.privacy_policy), onClick = {
                openPrivacyPolicy(ctx)
            }),
        )
    }
}
