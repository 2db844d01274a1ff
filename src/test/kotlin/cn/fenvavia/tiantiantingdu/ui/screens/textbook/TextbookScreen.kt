package cn.fenvavia.tiantiantingdu.ui.screens.textbook

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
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
import cn.fenvavia.tiantiantingdu.data.model.LoginData
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.rearmComposeDispatcher
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Signs `reader` in against the backend stand-in (started or reset) and hands the token to ApiClient. */
fun signInReader(): Backend {
    val backend = Backend.start()
    val token = runBlocking { ApiClient.post<LoginData>("/user/login", mapOf("username" to "reader", "password" to "read123")).data!!.token }
    ApiClient.setTokenProvider { token }
    return backend
}

/** The compose roots of the current screen's windows (dialogs included). */
private val roots = mutableListOf<ViewRootForTest>()

/** Runs the main looper and lays the windows out (nothing draws here, and lazy lists fill in at layout). */
fun idle() {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
    roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper until [done] holds (the backend answers on other threads). */
fun waitUntil(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (System.currentTimeMillis() < end) {
        idle()
        if (done()) return
        Thread.sleep(15)
    }
    throw AssertionError("timed out waiting for $what; toast: ${ToastManager.state.value?.message}")
}

/** Composes [content] in an activity and reads / taps it through the semantics trees of its windows. */
class TextbookScreen(content: @Composable () -> Unit) {
    val activity: ComponentActivity

    init {
        roots.clear()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        rearmComposeDispatcher()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
        idle()
    }

    private fun nodes(): List<Pair<ViewRootForTest, SemanticsNode>> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { root ->
            generateSequence(listOf(root.semanticsOwner.unmergedRootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }
                .flatten().map { root to it }.toList()
        }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .map(AnnotatedString::text) + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.second.texts() }

    fun waitFor(text: String) = waitUntil("\"$text\"") { text in texts() }

    private fun find(text: String) = nodes().lastOrNull { text in it.second.texts() }
        ?: throw AssertionError("no \"$text\" on screen; it shows ${texts()}")

    fun bounds(text: String) = find(text).second.boundsInRoot

    /** Taps the middle of the node that shows [text], or the point [dx] px right of it. */
    fun tap(text: String, dx: Float = 0f) {
        val (root, node) = find(text)
        val c = node.boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, c.x + dx, c.y, 0)
            root.view.dispatchTouchEvent(event)
            event.recycle()
            idle()
        }
    }

    /** Types [value] into the text field that shows [text] (its hint or its value). */
    fun type(text: String, value: String) {
        var node: SemanticsNode? = find(text).second
        while (node != null && SemanticsActions.SetText !in node.config) node = node.parent
        (node?.config?.get(SemanticsActions.SetText)?.action ?: throw AssertionError("\"$text\" is not in a text field"))(AnnotatedString(value))
        idle()
    }
}
