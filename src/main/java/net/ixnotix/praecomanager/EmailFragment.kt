package net.ixnotix.praecomanager

/** The Email tab: the inbox and the compose form. */
class EmailFragment : TabsFragment() {
    override val tabs = listOf(
        R.string.email_inbox_tab to { InboxFragment() },
        R.string.email_send_tab to { ComposeFragment() }
    )
}
