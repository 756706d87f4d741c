/*
 * Holds one lector record immutably: string-keyed text fields, flags, optional ids and nested
 * email, note and timeslot lists.
 */
package net.ixnotix.praecomanager

data class Lector(
    val id: Int,
    val name: String,
    val fields: Map<String, String>,
    val active: Boolean,
    val manager: Boolean,
    val rosterShow: Boolean,
    val emailReminder: Boolean,
    val availabilityId: Int?,
    val availabilityName: String,
    val sectionId: Int?,
    val sectionName: String,
    val sort: Int?,
    val imageUrl: String?,
    val emails: List<LectorEmail>,
    val notes: List<LectorNote>,
    val timeslotIds: List<Int>
) {
    /**
     * Yields an empty string, never null, when the map lacks a "username" entry.
     */
    val username: String get() = fields["username"] ?: ""

    companion object {
        /**
         * Thirteen field key names, including the "username" key read above.
         */
        val FIELDS = listOf(
            "salutation", "firstName", "lastName", "username",
            "phone1", "phone2", "address1", "address2", "city", "state", "zip",
            "rosternote", "img"
        )
    }
}
