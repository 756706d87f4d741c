/*
 * Bundles profile data: text fields by key, timeslots and their ids, emails, availability choice
 * with its options, and language.
 */
package net.ixnotix.praecomanager

data class Profile(
    val fields: Map<String, String>,
    val timeslots: List<Timeslot>,
    val timeslotIds: Set<Int>,
    val emails: List<ProfileEmail>,
    val canBcc: Boolean,
    val availability: Int?,
    val availabilityOptions: List<IdName>,
    val language: Language = Language()
) {
    companion object {
        /**
         * The fixed, ordered list of field keys; fields itself is not checked against it.
         */
        val FIELDS = listOf(
            "salutation", "firstName", "lastName",
            "phone1", "phone2", "address1", "address2", "city", "state", "zip", "username"
        )
    }
}
