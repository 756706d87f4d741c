/*
 * Hosts one fragment, named by class in the launching intent, under a toolbar whose title also
 * comes from the intent. The companion's intent function packs the title, the fragment class name
 * and its arguments as extras. onCreate instantiates the fragment through the fragment factory
 * only on first creation. Menu creation and item clicks go to the hosted fragment when it
 * implements ScreenMenu, and the up arrow finishes the activity.
 */
package net.ixnotix.praecomanager

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment

/** One fragment under a toolbar with a title and an up arrow; the fragment's ScreenMenu fills the toolbar menu. */
class HostActivity : LocalizedActivity() {

    /**
     * This is looked up on each access, so it also finds a fragment the manager restored after
     * recreation.
     */
    private val hosted: Fragment? get() = supportFragmentManager.findFragmentById(R.id.content)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_host)
        setSupportActionBar(findViewById(R.id.toolbar))
        // Only the toolbar is padded below the status bar; the bottom padding falls to the content
        // view.
        applyEdgeToEdge(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = intent.getStringExtra(EXTRA_TITLE)
        // After recreation the fragment manager has restored the fragment already.
        if (savedInstanceState == null) {
            val fragment = supportFragmentManager.fragmentFactory
                .instantiate(classLoader, intent.getStringExtra(EXTRA_FRAGMENT)!!)
            fragment.arguments = intent.getBundleExtra(EXTRA_ARGS)
            supportFragmentManager.beginTransaction().add(R.id.content, fragment).commitNow()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        (hosted as? ScreenMenu)?.onCreateScreenMenu(menu, menuInflater)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        (hosted as? ScreenMenu)?.onScreenMenuItem(item.itemId) == true || super.onOptionsItemSelected(item)

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_FRAGMENT = "fragment"
        private const val EXTRA_ARGS = "args"

        fun intent(context: Context, title: String, fragment: Class<out Fragment>, args: Bundle? = null): Intent =
            Intent(context, HostActivity::class.java).putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_FRAGMENT, fragment.name).putExtra(EXTRA_ARGS, args)
    }
}
