package m.bisi

import kotlinx.android.synthetic.main.activity_home.*
import m.bisi.activity.home.HomeActivity
import org.junit.Test

/**
 * Starts the app: the launcher activity under Robolectric (the host), against the stand-in server.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        val home = open<HomeActivity>()
        // Elvis binds tighter than >, so while the list has no adapter the count is taken as zero
        // and the wait goes on.
        waitFor { home.recyclerNews.adapter?.itemCount ?: 0 > 0 }
        println("HomeActivity is up against ${server.base}:")
        texts(home.window.decorView).filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
