package net.ixnotix.praecomanager

/** An item with a label and the code it runs. */
class Action(val label: String, val run: () -> Unit)
