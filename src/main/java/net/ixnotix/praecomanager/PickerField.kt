package net.ixnotix.praecomanager

import com.google.android.material.textfield.TextInputEditText

/**
 * A name field that carries a hidden id alongside its visible text.
 */
class PickerField(val edit: TextInputEditText) {
    /** The picked id, or null when none is set. */
    var id: Int? = null
}
