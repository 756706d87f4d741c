package net.ixnotix.praecomanager

import java.time.LocalDate

/** A rendered row in the list. */
sealed class Row {
    /** Title bar with an optional subtitle. */
    class Title(
        val title: String,
        val subtitle: String?
    ) : Row()
    /**
     * Row is sealed, so a when expression over it must cover every subclass; adding one breaks
     * compilation of such expressions until it is handled.
     */
    class SectionHead(val text: String) : Row()

    /** A card / row / pill — text in, callback out. */
    class Card(
        val title: String,
        val subtitle: String? = null,
        val detail: String? = null,
        val badge: String? = null,
        val highlight: Boolean = false,
        val dim: Boolean = false,
        val warn: Boolean = false,
        val actions: List<Action> = emptyList(),
        val onClick: (() -> Unit)? = null,
        val onLongClick: (() -> Unit)? = null
    ) : Row()

    /** A person with a photo. */
    class Person(
        val name: String,
        val imageUrl: String?,
        val pill: String?,
        val details: String,
        val dim: Boolean,
        val onClick: () -> Unit
    ) : Row()

    /** Rich-text note (HTML content). */
    class Rich(
        val html: String
    ) : Row()

    /** A date label distinct from card content. */
    class DayHeader(
        val date: LocalDate,
        val feast: String?,
        val colorClass: String?
    ) : Row()

    /** Checkbox row. */
    class Check(
        val text: String,
        val checked: Boolean,
        val onToggle: (Boolean) -> Unit,
        val onLongClick: () -> Unit
    ) : Row()

    /** An in-flow notice line. */
    class Notice(val text: String) : Row()

    /**
     * MassHead and Message hold only text and are told apart from SectionHead and Notice solely by
     * their type.
     */
    class MassHead(val text: String) : Row()
    class Message(val text: String) : Row()

    /** A row of action buttons. */
    class Buttons(val actions: List<Action>) : Row()
}
