package cn.fenvavia.tiantiantingdu

import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.view.KeyEvent
import androidx.media3.session.MediaSessionService
import backend.Backend
import cn.fenvavia.tiantiantingdu.core.playback.PlaybackService
import cn.fenvavia.tiantiantingdu.ui.ComposeScreen
import org.junit.runner.JUnitCore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.annotation.Config
import java.io.File
import kotlin.system.exitProcess

/**
 * The app's start (README: `mvn -B test-compile exec:exec@start`): starts the backend stand-in, then
 * `TianTianTingDuApp` and `MainActivity` as Robolectric hosts them, accepts the privacy gate and, with
 * `-Dstart.account=user:password`, signs in on the sign-in screen. What shows is written to
 * target/start/screen.png and screen.txt. Robolectric hosts code only under its JUnit runner, so [main] runs
 * [run] through it (the class name keeps it out of the test run).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class Start {
    @Test
    fun run() {
        Backend.start()
        val screen = openApp()
        System.getProperty("start.account")?.takeIf { it.isNotBlank() }?.split(":", limit = 2)?.let { (user, password) ->
            screen.signInWithPassword(user, password)
            screen.waitUntil("the main tabs") { screen.shows("阅读") && screen.shows("我的") }
        }
        repeat(50) { screen.idle() }
        val out = File(System.getProperty("start.out", "target/start")).apply { mkdirs() }
        File(out, "screen.txt").writeText(screen.texts().joinToString("\n", postfix = "\n"))
        screenshot(screen, File(out, "screen.png"))
        println("start: wrote ${out.absolutePath}/screen.png and screen.txt; the screen shows ${screen.texts()}")
    }

    /** Draws the windows on screen, dialogs over a dim (graphics mode NATIVE), else the bounds of what shows. */
    private fun screenshot(screen: ComposeScreen, file: File) {
        val windows = screen.windows()
        val main = windows.first()
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val bitmap = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            windows.forEachIndexed { i, view ->
                if (i > 0) canvas.drawColor(0x99000000.toInt())
                canvas.save()
                canvas.translate((main.width - view.width) / 2f, (main.height - view.height) / 2f)
                view.draw(canvas)
                canvas.restore()
            }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } else {
            // Robolectric draws nothing in its legacy graphics mode (the native one has no library for every
            // platform, Linux on Arm among them): the picture is the outline of each node that shows text.
            val image = java.awt.image.BufferedImage(main.width, main.height, java.awt.image.BufferedImage.TYPE_INT_RGB)
            val g = image.createGraphics()
            g.color = java.awt.Color.WHITE
            g.fillRect(0, 0, main.width, main.height)
            g.color = java.awt.Color.DARK_GRAY
            screen.nodes().filter { (_, node) -> node.config.any { it.key.name in setOf("Text", "ContentDescription", "EditableText") } }
                .forEach { (_, node) -> node.boundsInWindow.let { g.drawRect(it.left.toInt(), it.top.toInt(), it.width.toInt(), it.height.toInt()) } }
            javax.imageio.ImageIO.write(image, "png", file)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Start::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/**
 * `MainActivity` on a fresh install: the privacy gate shows; accepting it shows the sign-in screen. Robolectric
 * creates no service on a bind, so `PlaybackService` is created here as the system would, when the activity's
 * media controller (which binds once the gate is accepted) first reaches the bound binder. Frames run only as the
 * clock moves: Robolectric otherwise runs them back to back while the activity becomes visible, which never ends
 * once something on screen asks for frame after frame.
 */
fun openApp(): ComposeScreen {
    ShadowChoreographer.setPaused(true)
    val app = RuntimeEnvironment.getApplication()
    val service by lazy {
        Robolectric.buildService(PlaybackService::class.java).create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))!!
    }
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java),
        object : Binder() { override fun queryLocalInterface(descriptor: String) = service.queryLocalInterface(descriptor) })
    val screen = ComposeScreen(MainActivity::class.java, null)
    screen.waitUntil("the privacy gate") { screen.shows("同意并接受") }
    screen.tap("同意并接受")
    screen.waitUntil("the sign-in screen") { screen.shows("账号密码登录") }
    return screen
}

/** Signs in on the sign-in screen with an account and password, as a user does. */
fun ComposeScreen.signInWithPassword(account: String, password: String) {
    tap("账号密码登录")
    type("请输入账号", account)
    type("请输入密码", password)
    tap("未同意用户协议和隐私政策")
    tap("登 录")
}

/** The system back key, pressed and released. */
fun ComposeScreen.pressBack() =
    listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
