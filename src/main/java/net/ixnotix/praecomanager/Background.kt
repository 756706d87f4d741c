package net.ixnotix.praecomanager

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executors

/**
 * Runs work on a small fixed thread pool and delivers the result, or the
 * throwable on failure, to a callback on the main thread.
 */
object Background {

    private val pool = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())

    fun <T> run(work: () -> T, onDone: (Result<T>) -> Unit) {
        pool.execute {
            // Exceptions become a failed Result, so the callback always runs.
            val result = runCatching(work)
            // Posting to the main looper lets callbacks touch views.
            main.post { onDone(result) }
        }
    }
}
