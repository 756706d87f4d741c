package net.ixnotix.praecomanager

import android.view.Menu
import android.view.MenuInflater

/**
 * For screens that have their own menu.
 */
interface ScreenMenu {
    /**
     * Creates the screen menu.
     */
    fun onCreateScreenMenu(menu: Menu, inflater: MenuInflater)

    /**
     * A click on one of the menu's items.
     */
    fun onScreenMenuItem(itemId: Int): Boolean
}
