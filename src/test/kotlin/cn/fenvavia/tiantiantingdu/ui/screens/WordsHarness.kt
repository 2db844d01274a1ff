package cn.fenvavia.tiantiantingdu.ui.screens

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
import cn.fenvavia.tiantiantingdu.R
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.data.model.LoginData
import cn.fenvavia.tiantiantingdu.data.net.ApiClient
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.rearmComposeDispatcher
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The word screens' tests: the stand-in backend with the reader signed in, compose content in an activity
 * read and tapped through its semantics, and the guiding sounds (res/raw right and wrong) heard so far.
 */
class WordsHarness {
    val backend: Backend = Backend.start()
    private val roots = mutableListOf<ViewRootForTest>()

    /** "right" / "wrong" for each guiding sound the app started, in order. */
    val sounds = mutableListOf<String>()

    init {
        SessionManager.init()
        val login = runBlocking { ApiClient.post<LoginData>("/user/login", mapOf("username" to "reader", "password" to "read123", "device_id" to "words")) }
        SessionManager.saveToken(login.data!!.token)
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // The toast of an earlier screen in this JVM is not this one's.
        ToastManager.clear()
        val app = RuntimeEnvironment.getApplication().packageName
        val names = mapOf(R.raw.right to "right", R.raw.wrong to "wrong").mapKeys { DataSource.toDataSource("android.resource://$app/${it.key}") }
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            names[source]?.let { sounds += it }
            ShadowMediaPlayer.MediaInfo(200, 0)
        }
    }

    fun show(content: @Composable () -> Unit) = apply {
        rearmComposeDispatcher()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
        idle()
    }

    /** Advances the main looper (and its clock) by [ms], then lays out what changed (nothing draws here). */
    fun idle(ms: Long = 20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
    }

    /** Runs the main looper until [check] gives a value, for up to 60 s of real time. */
    fun <T : Any> waitFor(what: String, check: () -> T?): T {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            idle()
            check()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what; screen shows ${texts()}, sounds $sounds")
    }

    private fun nodes(): List<Pair<View, SemanticsNode>> = roots.filter { it.view.isAttachedToWindow }.flatMap { root ->
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        walk(root.semanticsOwner.unmergedRootSemanticsNode).map { root.view to it }
    }

    private fun labels(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { labels(it.second) }

    fun has(text: String) = texts().contains(text)

    /** Waits until [text] shows, then taps the middle of the last node showing it. */
    fun tap(text: String) {
        // A node composed in this frame has no bounds until it is laid out.
        val (view, node) = waitFor(text) { nodes().lastOrNull { text in labels(it.second) && it.second.boundsInRoot.width > 0f } }
        val c = node.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        idle()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, c.x, c.y, 0))
        idle()
    }

    /** Types [value] into the text field that shows [text] (the first node showing it). */
    fun type(text: String, value: String) {
        var node: SemanticsNode? = waitFor(text) { nodes().firstOrNull { text in labels(it.second) } }.second
        while (node != null && SemanticsActions.SetText !in node.config) node = node.parent
        node!!.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    /** The lines the backend wrote for audio it served from the outside services. */
    fun audioServed(): List<String> = backend.log.filter { it.startsWith("audio ") }
}
