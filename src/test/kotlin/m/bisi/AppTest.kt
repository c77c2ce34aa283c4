/*
 * Base for the app's Robolectric tests. Before each test it starts a fresh stub server and copies
 * that server's system properties, so the app's URLs point at it; after each test it stops the
 * server. Helpers open activities fully set up, take the next started intent, read the latest
 * toast, collect visible text, and store a login directly without going through the OTP screens.
 * Answers arrive on other threads, so waitFor alternates running the main looper with short
 * sleeps.
 */
package m.bisi

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import m.bisi.activity.auth.LoginModel
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/** Each test runs the app under Robolectric against its own stand-in server, pointed at by the settings. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        // As on a device, so that Retrofit delivers its callbacks on the main looper.
        init { System.setProperty("java.vm.name", "Dalvik") }
    }

    /**
     * Set in startServer, so it can be used only inside a test.
     */
    lateinit var server: StubServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StubServer().start()
        server.systemProperties().forEach { (k, v) -> System.setProperty(k, v) }
    }

    @After
    fun stopServer() = server.stop()

    /** The app's calls answer on OkHttp's threads: run the main looper until [done] holds. */
    fun waitFor(what: String = "the screen", done: () -> Boolean) {
        // 500 rounds with a 20 ms sleep: roughly ten seconds before the wait fails with its name
        // in the message.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Stores a login for the seeded user with this phone, as saveLogin does after the OTP. */
    fun login(phone: String = "81234567890"): LoginModel {
        // The first seeded user with that phone is used; if none matches, first throws.
        val user = server.users.map { it.asJsonObject }.first { it.get("phone").asString == phone }
        // Gson fills a LoginModel from the user's JSON fields, and the token is replaced with one
        // the server issues for that phone.
        val model = Gson().fromJson(user, LoginModel::class.java).copy(mytoken = server.tokenFor(phone))
        saveLogin(app, model)
        return model
    }

    /**
     * setup takes the activity through create, start, resume and visible, so its views are laid
     * out in a window.
     */
    inline fun <reified T : Activity> open(intent: Intent = Intent(RuntimeEnvironment.getApplication(), T::class.java)): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** As [open], but not shown in a window, so its lists are laid out only by the test. */
    inline fun <reified T : Activity> openUnshown(): T =
        Robolectric.buildActivity(T::class.java).create().start().resume().get()

    /**
     * nextStartedActivity removes the intent it returns, so each start is seen once, and null
     * means nothing has started since the last call.
     */
    fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * This is the latest toast of the whole test, not only the latest one since the previous call.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Every text shown on the screen, depth first. */
    fun texts(view: View): List<String> = when {
        // A view that is not visible hides its whole subtree, so gone or invisible text never
        // appears in the list.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
