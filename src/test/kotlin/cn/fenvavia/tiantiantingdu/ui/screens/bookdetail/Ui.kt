package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.media.AudioTrack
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
import cn.fenvavia.tiantiantingdu.TianTianTingDuApp
import cn.fenvavia.tiantiantingdu.core.privacy.PrivacyConsentStore
import cn.fenvavia.tiantiantingdu.data.AuthRepository
import cn.fenvavia.tiantiantingdu.data.SessionManager
import cn.fenvavia.tiantiantingdu.ui.rearmComposeDispatcher
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack

/** Drives the app's Compose screens under Robolectric: backend and sign-in, the main looper, the semantics of every window. */
object Ui {
    private val roots = mutableListOf<ViewRootForTest>()

    /** Starts the backend (store reset), accepts the privacy terms and signs in as `reader`. */
    fun signIn(): Backend {
        val backend = Backend.start()
        PrivacyConsentStore.acceptCurrentVersion(TianTianTingDuApp.instance)
        SessionManager.init()
        SessionManager.saveToken(runBlocking { AuthRepository.passwordLogin("reader", "read123") })
        return backend
    }

    /** Runs the main looper for [ms] of its clock (frames, delays, the player's updates). */
    fun idle(ms: Long = 16) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /** Steps the clock until [done] holds (network answers and the player's thread run in real time). */
    fun waitFor(what: String, timeoutMs: Long = 60_000, done: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "timed out waiting for $what; on screen: ${texts()}" }
            idle()
            Thread.sleep(2)
        }
    }

    private var shown: ActivityController<ComponentActivity>? = null

    /** Shows [content] in a new activity; the one an earlier call showed is destroyed (its screens leave). */
    fun show(content: @Composable () -> Unit): ComponentActivity {
        shown?.destroy()
        idle()
        roots.clear()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        rearmComposeDispatcher()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { shown = it }.get()
        activity.setContent(content = content)
        idle()
        return activity
    }

    private val rootOf = HashMap<SemanticsNode, ViewRootForTest>()

    /** The semantics nodes of every window; [merged] false keeps the words of a clickable row apart. */
    fun nodes(merged: Boolean = true): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        rootOf.clear()
        roots.filter { it.view.isAttachedToWindow }.forEach { root ->
            fun walk(n: SemanticsNode) { out += n; rootOf[n] = root; n.children.forEach(::walk) }
            walk(if (merged) root.semanticsOwner.rootSemanticsNode else root.semanticsOwner.unmergedRootSemanticsNode)
        }
        return out
    }

    private fun labels(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap(::labels)

    fun find(label: String): SemanticsNode? = nodes().lastOrNull { label in labels(it) }

    fun node(label: String): SemanticsNode = find(label) ?: error("no \"$label\" on screen: ${texts()}")

    fun has(label: String) = find(label) != null

    fun tap(label: String) = tap(node(label))

    /** Taps [word] itself, not the row that holds it. */
    fun tapWord(word: String, times: Int = 1) = tap(nodes(merged = false).last { word in labels(it) }, times)

    /** Enters [value] into the last text field on screen. */
    fun type(value: String) {
        nodes().last { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    fun tap(node: SemanticsNode, times: Int = 1) {
        val root = rootOf.getValue(node)
        val c = node.boundsInRoot.center
        // Outside its window's view (a sheet's) or scrolled out of sight (its bounds clipped to nothing): its click action.
        if (node.boundsInRoot.isEmpty || c.x >= root.view.width || c.y >= root.view.height) {
            var n: SemanticsNode? = node
            while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
            n!!.config[SemanticsActions.OnClick].action!!()
            idle(400)
            return
        }
        repeat(times) {
            val t = SystemClock.uptimeMillis()
            // Compose waits for the next tap of a double tap in real time: those taps only move the clock.
            root.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
            if (times == 1) idle(10) else SystemClock.setCurrentTimeMillis(t + 10)
            root.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, c.x, c.y, 0))
            if (times == 1) idle(60) else SystemClock.setCurrentTimeMillis(t + 60)
        }
        idle(400)
    }
}

/**
 * Audio output that plays in the main looper's clock: Robolectric's AudioTrack reports every written frame as
 * played at once, so a track would race to its end; here the playback head moves with the clock while playing,
 * which keeps ExoPlayer's position in step with [Ui.idle]. Use with `@Config(shadows = [ClockedAudioTrack::class])`.
 */
@Implements(AudioTrack::class)
class ClockedAudioTrack : ShadowAudioTrack() {
    @field:RealObject
    private lateinit var real: AudioTrack
    private var playedMs = 0L
    private var since = -1L

    @Implementation
    override fun play() {
        super.play()
        if (since < 0) since = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun pause() {
        if (since >= 0) playedMs += SystemClock.uptimeMillis() - since
        since = -1
        Shadow.directlyOn<Any?, AudioTrack>(real, AudioTrack::class.java, "pause")
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedMs = 0
        if (since >= 0) since = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val ms = playedMs + if (since >= 0) SystemClock.uptimeMillis() - since else 0
        return minOf(super.getPlaybackHeadPosition().toLong(), ms * real.sampleRate / 1000).toInt()
    }
}
