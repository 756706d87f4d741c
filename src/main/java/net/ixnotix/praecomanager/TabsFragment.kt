package net.ixnotix.praecomanager

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout

// A tabbed area that keeps each tab's instance alive (hide/show, not pop/push). Override [tabs];
// each entry is a title resource and a factory that creates that tab's fragment lazily.
abstract class TabsFragment : Fragment(R.layout.fragment_tabs), ScreenMenu {
    protected abstract val tabs: List<Pair<Int, () -> Fragment>>

    private var selected = 0

    private fun tag(index: Int) = "subtab$index"

    /**
     * Null while the fragment is detached, so the menu callbacks do nothing.
     */
    private val current: Fragment?
        get() = if (isAdded) childFragmentManager.findFragmentByTag(tag(selected)) else null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Reselect the same tab when the layout is rebuilt.
        selected = savedInstanceState?.getInt(STATE_SELECTED) ?: selected
        val bar = view.findViewById<TabLayout>(R.id.tabs)
        tabs.forEachIndexed { i, (title, _) ->
            bar.addTab(bar.newTab().setText(title), i == selected)
        }
        bar.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = select(tab.position)

            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
        // The listener is added after the tabs, so the first tab's fragment is shown explicitly
        // here.
        select(selected)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_SELECTED, selected)
    }

    private fun select(index: Int) {
        val transaction = childFragmentManager.beginTransaction()
        // Every child fragment is hidden, not only the previous tab, so exactly one stays visible.
        childFragmentManager.fragments.forEach { transaction.hide(it) }
        val tab = childFragmentManager.findFragmentByTag(tag(index))
        if (tab != null) {
            transaction.show(tab)
        } else {
            // The factory runs only on a tab's first visit. Later visits, and children restored
            // after recreation, are found by tag.
            transaction.add(R.id.tab_content, tabs[index].second(), tag(index))
        }
        // Synchronous commit: the toolbar menu is switched right after.
        transaction.commitNow()
        selected = index
        requireActivity().invalidateOptionsMenu() // hand the toolbar menu over to the new tab
    }

    // Forward the hosted tab's toolbar menu, so a tab's own actions reach the activity.
    override fun onCreateScreenMenu(menu: Menu, inflater: MenuInflater) {
        (current as? ScreenMenu)?.onCreateScreenMenu(menu, inflater)
    }

    /**
     * Returns false when the current tab has no menu of its own.
     */
    override fun onScreenMenuItem(itemId: Int) =
        (current as? ScreenMenu)?.onScreenMenuItem(itemId) ?: false

    private companion object {
        const val STATE_SELECTED = "selected"
    }
}
