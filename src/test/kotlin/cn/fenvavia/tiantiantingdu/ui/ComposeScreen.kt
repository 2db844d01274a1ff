package cn.fenvavia.tiantiantingdu.ui

import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The compose views composed in this JVM, each with the application (one a test) it was composed in. */
private val composedViews = mutableListOf<Pair<Any, android.view.View>>()

/**
 * Robolectric empties the main looper between tests. A dispatch that Compose's shared AndroidUiDispatcher posted as a test
 * ended (an answer of the backend coming back) is lost with it, and the dispatcher, which holds it as still coming, posts
 * no other: no effect of the next test would run. Each screen driver calls this before it composes.
 *
 * The main Choreographer loses a frame the same way: Robolectric marks it as waiting for none, then empties the looper, and
 * a frame callback posted from another thread in between (such a dispatch) leaves it waiting for a frame whose request was
 * emptied away. It then asks for no other, so no window of the next test is laid out or attached, and its screen shows
 * nothing. Its mark is cleared here, and the dispatch below asks for a frame afresh.
 *
 * A screen that an earlier test left composed is disposed here too: an endless animation of it (a spinner whose stop was
 * lost with the looper) asks for frame after frame, and Robolectric's setup() idles until no frame is due, so never ends.
 */
fun rearmComposeDispatcher() {
    val app = RuntimeEnvironment.getApplication()
    val earlier = composedViews.filter { (owner, _) -> owner !== app }
    earlier.forEach { (_, view) -> (view.parent as? AbstractComposeView)?.disposeComposition() }
    composedViews -= earlier
    val driverCallback = ViewRootForTest.onViewCreatedCallback
    ViewRootForTest.onViewCreatedCallback = { composedViews += app to it.view; driverCallback?.invoke(it) }
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
    synchronized(field("lock").get(dispatcher)) {
        field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
        field("scheduledFrameDispatch").setBoolean(dispatcher, false)
    }
    val choreographer = Choreographer.getInstance()
    fun choreographerField(name: String) = Choreographer::class.java.getDeclaredField(name).apply { isAccessible = true }
    synchronized(choreographerField("mLock").get(choreographer)) { choreographerField("mFrameScheduled").setBoolean(choreographer, false) }
    dispatcher.dispatch(EmptyCoroutineContext) {}
}

/**
 * Composes [content] in an activity and drives it as a user would, through the semantics trees of its
 * windows (dialogs and sheets included): androidx.compose.ui.test is not on the class path.
 */
class ComposeScreen(activityClass: Class<out ComponentActivity>, content: (@Composable () -> Unit)?) {
    /** Composes [content] in a plain activity; the other form starts [activityClass] with its own content. */
    constructor(content: @Composable () -> Unit) : this(ComponentActivity::class.java, content)
    private val roots = mutableListOf<ViewRootForTest>()
    val activity: ComponentActivity
    private val controller: org.robolectric.android.controller.ActivityController<out ComponentActivity>

    /** Destroys the activity: the screen leaves composition (its players are released). */
    fun close() { controller.pause().stop().destroy() }

    init {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        rearmComposeDispatcher()
        controller = Robolectric.buildActivity(activityClass).setup()
        activity = controller.get()
        content?.let { activity.setContent(content = it) }
        idle()
    }

    /** The windows on screen (the activity's, then dialogs and sheets). */
    fun windows(): List<android.view.View> = roots.filter { it.view.isAttachedToWindow }.map { it.view.rootView }.distinct()

    fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(3) {
            // Runs the tasks due in the next 20 ms one by one, and the frames they ask for, up to 500 of them: idleFor
            // never returns while an endless animation (a spinner) runs, as each frame comes at once and moves the clock on.
            val end = SystemClock.uptimeMillis() + 20
            var tasks = 0
            while (looper.nextScheduledTaskTime.toMillis() in 1..maxOf(end, SystemClock.uptimeMillis()) && tasks++ < 500) {
                SystemClock.setCurrentTimeMillis(looper.nextScheduledTaskTime.toMillis())
                looper.runOneTask()
            }
            SystemClock.setCurrentTimeMillis(end)
            // Lays out what the frame recomposed (lazy lists compose their items in layout).
            roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        }
    }

    /** Runs the main looper until [done] holds (answers of the backend come on other threads). */
    fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what; screen shows ${texts()}")
    }

    fun nodes(): List<Pair<ViewRootForTest, SemanticsNode>> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { root ->
            generateSequence(listOf(root.semanticsOwner.unmergedRootSemanticsNode)) { level ->
                level.flatMap { it.children }.ifEmpty { null }
            }.flatten().map { root to it }.toList()
        }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .map(AnnotatedString::text) + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.second.texts() }

    fun shows(text: String): Boolean = text in texts()

    /** The last node showing [text], one on screen first: a tab kept composed off screen (not placed) may show it too. */
    private fun find(text: String) = nodes().filter { text in it.second.texts() }.let { found -> found.lastOrNull { it.second.layoutInfo.isPlaced } ?: found.lastOrNull() }
        ?: throw AssertionError("no \"$text\" on screen; it shows ${texts()}")

    /**
     * Taps the middle of the node that shows [text] ([times] in a row: 2 is a double tap). A node outside its window (Robolectric leaves a modal bottom
     * sheet below its window, its opening animation never placing it) gets its click action instead.
     */
    fun tap(text: String, times: Int = 1) {
        val (root, node) = find(text)
        val center = node.boundsInRoot.center
        if (node.boundsInRoot.isEmpty || center.x >= root.view.width || center.y >= root.view.height) {
            var target: SemanticsNode? = node
            while (target != null && SemanticsActions.OnClick !in target.config) target = target.parent
            target?.config?.get(SemanticsActions.OnClick)?.action?.invoke() ?: throw AssertionError("\"$text\" is not clickable")
            idle()
            return
        }
        if (times == 1) touch(root, center.x, center.y) else taps(root, center.x, center.y, times)
    }

    /** [times] taps at once, 60 ms apart on the events' clock: Compose waits for the next tap of a double tap in real time. */
    private fun taps(root: ViewRootForTest, x: Float, y: Float, times: Int) {
        repeat(times) {
            val down = SystemClock.uptimeMillis()
            listOf(MotionEvent.ACTION_DOWN to down, MotionEvent.ACTION_UP to down + 10).forEach { (action, time) ->
                SystemClock.setCurrentTimeMillis(time)
                val event = MotionEvent.obtain(down, time, action, x, y, 0)
                root.view.dispatchTouchEvent(event)
                event.recycle()
            }
            SystemClock.setCurrentTimeMillis(down + 60)
        }
        idle()
    }

    /** Taps the last switch or checkbox on screen (it shows no text to tap by). */
    fun toggle() {
        val (root, node) = nodes().last { SemanticsProperties.ToggleableState in it.second.config }
        touch(root, node.boundsInRoot.center.x, node.boundsInRoot.center.y)
    }

    /** Taps midway between the nodes showing [left] and [right] (a bar drawn between two labels). */
    fun tapBetween(left: String, right: String) {
        val a = nodes().first { left in it.second.texts() }.second.boundsInRoot.center
        val (root, b) = find(right)
        touch(root, (a.x + b.boundsInRoot.center.x) / 2, b.boundsInRoot.center.y)
    }

    private fun touch(root: ViewRootForTest, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
            root.view.dispatchTouchEvent(event)
            event.recycle()
            idle()
        }
    }

    /** Scrolls the lazy list on screen to [index], as a swipe there would. */
    fun scrollToIndex(index: Int) {
        val list = nodes().first { SemanticsActions.ScrollToIndex in it.second.config }.second
        list.config[SemanticsActions.ScrollToIndex].action!!(index)
        idle()
    }

    /** Types [value] into the text field that shows [text] (its hint or its current value). */
    fun type(text: String, value: String) {
        var node: SemanticsNode? = find(text).second
        while (node != null && SemanticsActions.SetText !in node.config) node = node.parent
        val setText = node?.config?.get(SemanticsActions.SetText)?.action ?: throw AssertionError("\"$text\" is not in a text field")
        setText(AnnotatedString(value))
        idle()
    }
}
