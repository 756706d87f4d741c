/*
 * Supplies four tab entries, each pairing a title string resource with a lambda that builds its
 * fragment.
 */
package net.ixnotix.praecomanager

class OrganizeFragment : TabsFragment() {

    /**
     * Each lambda calls a constructor, so every call yields a new fragment instance.
     */
    override val tabs = listOf(
        R.string.org_notes to { OrgNotesFragment() },
        R.string.org_documents to { OrgDocumentsFragment() },
        R.string.org_events to { OrgEventsFragment() },
        R.string.org_checklists to { ChecklistsFragment() }
    )
}
