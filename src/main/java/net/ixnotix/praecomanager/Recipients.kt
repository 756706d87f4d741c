package net.ixnotix.praecomanager

/**
 * The three recipient fields as an order-preserving set. applyDefaults puts
 * each lector with a configured role into that field unless he already sits
 * in one. The only state on top of the fields is bccAllApplied: whether
 * "BCC all" was applied since the defaults were last applied or other texts
 * were loaded, because while it is, a default lector that was forced into Bcc
 * must move back to his own field.
 */
class Recipients {
    /**
     * Order-preserving, so the fields keep the order addresses were added or loaded.
     */
    val to = LinkedHashSet<String>()
    val cc = LinkedHashSet<String>()
    val bcc = LinkedHashSet<String>()
    private var bccAllApplied = false

    /** Which field this email is in, defaulting to "none". */
    fun roleOf(email: String): String = when {
        to.any { it.equals(email, ignoreCase = true) } -> "to"
        cc.any { it.equals(email, ignoreCase = true) } -> "cc"
        bcc.any { it.equals(email, ignoreCase = true) } -> "bcc"
        else -> "none"
    }

    /** Move an email into exactly one field, or take it out of all three. */
    fun assign(email: String, role: String) {
        // Removal ignores case, so "A@x" and "a@x" never sit side by side; the added copy keeps
        // the caller's casing.
        listOf(to, cc, bcc).forEach { it.removeAll { e -> e.equals(email, ignoreCase = true) } }
        when (role) {
            "to" -> to.add(email)
            "cc" -> cc.add(email)
            "bcc" -> bcc.add(email)
        }
    }

    /**
     * Seat every lector with a default role. One that is already placed stays
     * where he is, unless "BCC all" moved him into Bcc and his own role is not Bcc.
     */
    fun applyDefaults(entries: List<BookEntry>) {
        for (entry in entries) {
            if (entry.role == "none") continue
            val currentRole = roleOf(entry.email)
            val manuallyPlaced = currentRole != "none"
            // Bcc is only taken as a forced seat while the flag is set; otherwise a lector found
            // in Bcc was put there by hand and stays.
            val stillForcedToBcc = bccAllApplied && currentRole == "bcc" && entry.role != "bcc"
            if (manuallyPlaced && !stillForcedToBcc) continue
            assign(entry.email, entry.role)
        }
        // After this, anyone still in Bcc counts as placed on purpose.
        bccAllApplied = false
    }

    /**
     * Everyone goes in Bcc and To holds only the sender, if there is one. The
     * flag is what lets applyDefaults tell these apart from lectors the user
     * placed on purpose.
     */
    fun bccAll(entries: List<BookEntry>, fromEmail: String) {
        for (entry in entries) {
            assign(entry.email, "bcc")
        }
        // Clearing To after the loop also removes addresses that are not in entries; if the sender
        // is an entry, the next assign moves him from Bcc to To.
        to.clear()
        if (fromEmail.isNotEmpty()) {
            assign(fromEmail, "to")
        }
        bccAllApplied = true
    }

    fun clear() {
        to.clear()
        cc.clear()
        bcc.clear()
        bccAllApplied = false
    }

    /**
     * Replace all three fields with the addresses in the given texts. Texts that change the
     * fields are placed on purpose, so "BCC all" no longer counts as applied.
     */
    fun load(toText: String, ccText: String, bccText: String) {
        val before = listOf(to.toList(), cc.toList(), bcc.toList())
        to.clear(); to.addAll(splitList(toText))
        cc.clear(); cc.addAll(splitList(ccText))
        bcc.clear(); bcc.addAll(splitList(bccText))
        if (listOf(to.toList(), cc.toList(), bcc.toList()) != before) bccAllApplied = false
    }

    /**
     * Commas, semicolons and any whitespace all separate: "a@x, b@y;c@z" gives three addresses,
     * and blank text gives none.
     */
    private fun splitList(line: String): List<String> =
        line.split(Regex("[,;\\s]+")).map { it.trim() }.filter { it.isNotEmpty() }

    /** Distinct addresses across all three fields, ignoring case. */
    val count: Int get() = (to + cc + bcc).map { it.lowercase() }.toSet().size
}
