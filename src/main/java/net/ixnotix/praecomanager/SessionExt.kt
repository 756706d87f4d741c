@file:JvmName("SessionKt")

package net.ixnotix.praecomanager

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Abgelaufene Sitzung: Session leeren, Anmeldung in neuem Task öffnen und diese Activity beenden.
 */
fun sessionExpired(activity: Activity): Unit = with(activity) {
    // Repeated calls during finishing would clear the session again and start a second login.
    if (isFinishing) return
    Session.clear()
    // CLEAR_TASK with NEW_TASK removes the back stack, so Back cannot reach earlier screens.
    startActivity(
        Intent(this, LoginActivity::class.java)
            .putExtra("expired", true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    )
    finish()
}
