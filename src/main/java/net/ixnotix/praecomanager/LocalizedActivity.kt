/*
 * Wraps the base context through AppLanguage.context so activities extending this class use the
 * app's chosen language.
 */
package net.ixnotix.praecomanager

import android.content.Context
import androidx.appcompat.app.AppCompatActivity

abstract class LocalizedActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.context(newBase))
    }
}
