package com.raltarex.blackbird

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.raltarex.blackbird.auth.SessionManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.raltarex.blackbird.core.SessionExpiry
import com.raltarex.blackbird.core.WsClient
import com.raltarex.blackbird.notifications.MessageNotifier
import com.raltarex.blackbird.security.AppSwitcherMask
import com.raltarex.blackbird.security.IdleLocker
import com.raltarex.blackbird.settings.PreferencesRepo
import com.raltarex.blackbird.updater.UpdateState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.StubServer

/**
 * Base of the tests that run the app: the server replacement in-process for each test class (the
 * app's server setting points at it before the app starts), the app started from MainActivity,
 * and the singletons that outlive a test reset after it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        lateinit var server: StubServer

        @JvmStatic @BeforeClass fun startServer() {
            server = StubServer().apply { start() }
            System.setProperty("blackbird.server", server.baseUrl)
        }

        @JvmStatic @AfterClass fun stopServer() = server.shutdown()
    }

    val app get() = RuntimeEnvironment.getApplication()

    /** Signs in as a seed user the way a sign-in answer does, and answers the user id. */
    fun signIn(username: String): Long {
        val id = server.userId(username)
        SessionManager.set(server.issueToken(id), id, username)
        return id
    }

    /** The activities a test built, destroyed after it so none outlives it (a real task would end them). */
    private val built = mutableListOf<ActivityController<out Activity>>()

    /** The app's start: its launcher activity. */
    fun start(intent: Intent? = null): Activity = Robolectric.buildActivity(MainActivity::class.java, intent).also { built += it }.setup().get()

    /** The activity the app started last, started the way the system would. */
    fun next(): Activity = nextController().get()

    fun nextController(): ActivityController<Activity> {
        val intent = shadowOf(app).nextStartedActivity ?: error("no activity was started")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).also { built += it }.setup()
    }

    /** This view and every view below it, in order. */
    fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    fun View.byText(label: String): View? = all().firstOrNull { it is TextView && it.text.toString() == label }
    fun View.texts(): List<String> = all().filterIsInstance<TextView>().map { it.text.toString() }

    /** Clicks the view whose text is [label] (rows built in code have no ids): the row, or the switch beside it. */
    fun View.clickText(label: String) {
        val v = byText(label) ?: error("no view says $label")
        generateSequence(v) { it.parent as? View }.firstNotNullOf { p ->
            p.takeIf { it.hasOnClickListeners() } ?: (p as? ViewGroup)?.let { g ->
                (0 until g.childCount).map(g::getChildAt).firstOrNull { it is CompoundButton } }
        }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    fun Activity.clickText(label: String) = window.decorView.clickText(label)

    /** The Settings tab of the main screen, then its row [label]. */
    fun Activity.settingsRow(label: String) {
        findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.tab_settings
        shadowOf(Looper.getMainLooper()).idle()
        clickText(label)
    }

    /**
     * Runs the main looper until [cond] holds, as the app's background work finishes, then once more,
     * so what that work posted to the main thread has run too.
     */
    fun waitFor(ms: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end)
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
    fun Activity.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE
    fun Activity.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)
    fun Activity.click(id: Int) { findViewById<View>(id).performClick() }

    /**
     * Waits out the app's background calls: its start-up refreshes and its privacy pushes. Before each
     * test, so the refreshes, sent signed out, end before it signs in (one that read the token late
     * would bring the server's privacy settings back), and no earlier test's push is in flight.
     */
    @Before fun backgroundCallsDone() {
        val scopes = listOf((app as BlackbirdApp).appScope, field(PreferencesRepo, "scope", CoroutineScope::class.java))
        waitFor { scopes.all { it.coroutineContext[Job]!!.children.none() } }
    }

    @After fun resetSingletons() {
        built.forEach { runCatching { it.pause().stop().destroy() } }
        app.getSharedPreferences("blackbird", 0).edit().clear().commit()
        WsClient.stop()
        field(WsClient, "listeners", MutableList::class.java).clear()
        SessionExpiry.consume()
        MessageNotifier.setActiveChat(0)
        UpdateState.consumeReady(); UpdateState.markDownloading(false); UpdateState.publishFailure(null)
        for (o in listOf(IdleLocker, AppSwitcherMask)) setField(o, "startedActivities", 0)
        setField(IdleLocker, "backgroundedAt", 0L); setField(IdleLocker, "locked", false)
        // Material shows one snackbar at a time: one left showing would hold back the next test's.
        val snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager")
            .getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
        setField(snackbars, "currentSnackbar", null); setField(snackbars, "nextSnackbar", null)
    }

    private fun <T> field(o: Any, name: String, type: Class<T>): T =
        o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o).let(type::cast)

    private fun setField(o: Any, name: String, v: Any?) =
        o.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(o, v)
}
