/*
 * Starts a backend, signs in through the login API, and lets tests show Compose content in
 * Robolectric activities and drive it through its semantics. Each view root created afterwards is
 * collected by the callback set in init. nodes() walks the semantics trees of the roots still
 * attached, and find, tap, type and iconButtonBy all work on that list. waitFor advances the main
 * looper in small steps until a check returns a value. served reads the backend's media table to
 * count downloads.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import backend.Backend
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.data.model.LoginData
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.ui.rearmComposeDispatcher
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs compose content in an activity, signed in on the stand-in backend, and reads and taps its semantics. */
class ReadHarness(username: String, password: String) {
    val backend: Backend = Backend.start()
    /**
     * Filled by the callback set in init; roots of detached views stay in the list but are skipped
     * by nodes().
     */
    private val roots = mutableListOf<ViewRootForTest>()

    init {
        SessionManager.init()
        // Logs in over the API and saves the token, so screens shown later act as this user
        // without going through a login screen.
        val login = runBlocking { ApiClient.post<LoginData>("/user/login", mapOf("username" to username, "password" to password, "device_id" to "test")) }
        SessionManager.saveToken(login.data!!.token)
        // A static callback: it records roots from every activity built after this point and
        // replaces any callback set by an earlier harness.
        ViewRootForTest.onViewCreatedCallback = { roots += it }
    }

    fun show(content: @Composable () -> Unit) = apply {
        rearmComposeDispatcher()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
    }

    /** Advances the main looper (and its clock) until [check] holds, for up to 60 s of real time. */
    fun <T : Any> waitFor(what: String, check: () -> T?): T {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            // Moves the looper's clock forward 20 ms and runs whatever is due, so delayed UI work
            // progresses between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            check()?.let { return it }
            // The real-time sleep leaves other threads time to finish work the check depends on.
            Thread.sleep(25)
        }
        // After 60 s of real time the test fails, naming what it waited for.
        error("timed out waiting for $what")
    }

    /**
     * Each node is paired with its root's view, because touch events must be dispatched to that
     * view.
     */
    private fun nodes(): List<Pair<View, SemanticsNode>> = roots.filter { it.view.isAttachedToWindow }.flatMap { root ->
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        walk(root.semanticsOwner.rootSemanticsNode).map { root.view to it }
    }

    /**
     * Joins the node's text pieces and content descriptions with spaces. A node with neither gets
     * an empty label, which iconButtonBy relies on.
     */
    private fun label(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    /**
     * lastOrNull picks the last match: the walk lists children after their parents and later roots
     * after earlier ones, so the deepest node on the newest screen wins.
     */
    fun find(text: String): Pair<View, SemanticsNode>? = nodes().lastOrNull { label(it.second).contains(text) }

    fun has(text: String) = find(text) != null

    /**
     * Waits for the text to appear before tapping it.
     */
    fun click(text: String) = tap(waitFor(text) { find(text) })

    /** Taps the node's centre with a down and an up event. */
    fun tap(target: Pair<View, SemanticsNode>) {
        val (view, node) = target
        val c = node.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        // The up event is dated 50 ms after the down, so the gesture reads as a short press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c.x, c.y, 0))
        // Lets the click's effects run before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /** The clickable node without text (an icon button) nearest in height to the node labelled [text]. */
    fun iconButtonBy(text: String): Pair<View, SemanticsNode> {
        val (view, node) = waitFor(text) { find(text) }
        // Only clickable, unlabelled nodes in the same root count; minBy throws if there is none.
        return nodes().filter { it.first === view && SemanticsActions.OnClick in it.second.config && label(it.second).isEmpty() }
            .minBy { kotlin.math.abs(it.second.boundsInRoot.center.y - node.boundsInRoot.center.y) }
    }

    fun type(field: String, value: String) {
        val (_, node) = waitFor(field) { find(field) }
        // Sets the text through the field's SetText semantics action, replacing its contents in
        // one step; the !! fails if the node has no action.
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /** How often the backend has served the media file at [path]. */
    fun served(path: String): Long = (backend.store.find("media") { it["path"] == path }?.get("served") as? Number)?.toLong() ?: 0L
}
