/*
 * Stores the app instance and initializes Session when the process starts; instance can only be
 * assigned here.
 */
package net.ixnotix.praecomanager

import android.app.Application

/** Holds the app instance and initializes the session store. */
class ManagerApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        Session.init(this)
    }

    companion object {
        lateinit var instance: ManagerApp
            private set
    }
}
