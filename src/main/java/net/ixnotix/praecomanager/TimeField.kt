/*
 * Keeps a raw value while the text input shows label's rendering of it.
 */
package net.ixnotix.praecomanager

import com.google.android.material.textfield.TextInputEditText

class TimeField(
    private val edit: TextInputEditText,
    private val label: (String) -> String
) {
    var value: String = ""
        set(v) {
            field = v
            // Empty values clear the input without calling label.
            edit.setText(if (v.isEmpty()) "" else label(v))
        }
}
