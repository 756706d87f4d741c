package net.ixnotix.praecomanager

import android.view.Menu
import android.view.MenuInflater

/**
 * Interface für Screens mit eigenem Menü.
 */
interface ScreenMenu {
    /**
     * Erstellung des Screen-Menüs.
     */
    fun onCreateScreenMenu(menu: Menu, inflater: MenuInflater)

    /**
     * Klick auf einen Eintrag des Menüs.
     */
    fun onScreenMenuItem(itemId: Int): Boolean
}
