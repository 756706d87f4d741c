/*
 * Opens the app through its launcher activity exactly as the package manager reports it, renders
 * the visible screen into a PNG and prints the texts on it. This gives a snapshot of the first
 * screen without a device.
 */
package net.ixnotix.praecomanager

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): brings up the stand-in server and the app under Robolectric, its
 * host, from the manifest's launcher activity; writes target/screen.png and prints its texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : AppTest() {
    @Test
    fun start() {
        println("Stand-in server: ${server.url()} (sign in as manager / manager123)")
        val app = RuntimeEnvironment.getApplication()
        // The launch intent comes from the manifest's launcher entry; the !! fails the run if no
        // such entry exists.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        waitFor { true }
        val root = activity.window.decorView
        // The decor view has been laid out by setup under the qualifiers: 360dp × 640dp at xhdpi
        // (2x) gives a 720 × 1280 pixel bitmap. A zero size would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Real pixels are drawn only because the class runs in NATIVE graphics mode.
        root.draw(Canvas(bitmap))
        // The relative path resolves against the working directory. If the target folder is
        // missing, opening the stream throws FileNotFoundException.
        val png = File("target/screen.png")
        // PNG is lossless, so the quality of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen ${activity.javaClass.simpleName} drawn to ${png.absolutePath}")
        activity.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
