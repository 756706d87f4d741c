/*
 * Wraps a text input so its content reads and writes as a plain string.
 */
package net.ixnotix.praecomanager

import com.google.android.material.textfield.TextInputEditText

class DateField(val edit: TextInputEditText) {
    var value: String
        get() = edit.text.toString()
        set(v) = edit.setText(v)

}
