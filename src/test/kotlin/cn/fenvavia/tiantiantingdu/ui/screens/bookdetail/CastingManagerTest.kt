/*
 * Tests CastingManager against a UPnP renderer started for each test, with a plain Application in
 * place of the app's own. castToNewTv points SSDP at the renderer, searches, picks the renderer
 * from the devices found and casts to it, asserting that the cast succeeded; stop callbacks are
 * recorded in stopped. runFor, waitFor and step sleep in real time and advance the main looper by
 * exactly the time that passed, so the manager's threads and the looper move together. tearDown
 * stops casting, releases the multicast lock and resets the manager's shared state, which lives on
 * across tests.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import android.app.Application
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import renderer.Renderer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CastingManagerTest {
    private var tv: Renderer? = null
    private val stopped = mutableListOf<Pair<String, Int>>()

    @After
    fun tearDown() {
        // Stops without handing back to the phone, then runs 300 ms of looper time so that work
        // finishes before the lock is released and the state is cleared.
        CastingManager.stopCasting(false)
        runFor(300)
        CastingManager.releaseMulticastLock()
        runFor(300)
        // Writes the backing state directly, so the next test starts with no devices, no stop
        // callback and no error.
        CastingManager._devices.value = emptyList()
        CastingManager.onCastingStopped = null
        CastingManager._castError.value = null
        tv?.close()
    }

    /** Starts a TV, opens the search the device picker opens, and casts [url] to the TV once it is found. */
    private fun castToNewTv(url: String, tvMimes: Set<String> = setOf("video/mp4", "audio/mpeg")): Renderer {
        val renderer = Renderer(sinkMimes = tvMimes).start()
        tv = renderer
        System.setProperty("upnp.ssdp.address", renderer.ssdpAddress)
        CastingManager.onCastingStopped = { message, sec -> stopped += message to sec }
        CastingManager.search()
        waitFor("TV found") { CastingManager.devices.value.any { it.name == renderer.friendlyName } }
        val device = CastingManager.devices.value.first { it.name == renderer.friendlyName }
        var result: Boolean? = null
        // The callback's first argument reports success; the cast completes asynchronously, so the
        // test waits for it.
        CastingManager.startCasting(device, url, "第1章 Tom & Jerry") { ok, _, _ -> result = ok }
        waitFor("cast result") { result != null }
        assertEquals(true, result)
        return renderer
    }

    @Test
    fun castingSendsTheChapterUrlAndTitleToTheTv() {
        val tv = castToNewTv("http://media.example/book/ch1.mp4")

        assertTrue(CastingManager.isCasting.value)
        assertEquals("mmupnp", CastingManager.activeEngine?.name)
        assertEquals("http://media.example/book/ch1.mp4", tv.uri)
        assertEquals("第1章 Tom & Jerry", tv.title)
        assertEquals("PLAYING", tv.transportState)
    }

    @Test
    fun pauseResumeAndSeekReachTheTvAndTheProgressFollowsIt() {
        val tv = castToNewTv("http://media.example/book/ch1.mp4")
        runFor(2500) // past the wake-up seek the manager sends 2 s after casting

        CastingManager.pause()
        waitFor("paused") { tv.transportState == "PAUSED_PLAYBACK" }
        CastingManager.play()
        waitFor("playing") { tv.transportState == "PLAYING" }
        CastingManager.seekTo(300)
        waitFor("app progress at the TV's") { CastingManager.remoteTimeSec.value >= 300 }

        assertTrue(tv.positionSec() in 300..310)
        assertEquals(600, CastingManager.remoteDurationSec.value)
    }

    @Test
    fun stoppingStopsTheTvAndHandsPlaybackBackToThePhone() {
        val tv = castToNewTv("http://media.example/book/ch1.mp4")

        CastingManager.stopCasting(true, 42)
        waitFor("stopped") { !CastingManager.isCasting.value }

        assertEquals("STOPPED", tv.transportState)
        // The handback reports its message together with the 42 s position passed to
        // stopCasting(true, 42).
        assertEquals(listOf("已停止投屏" to 42), stopped)
    }

    @Test
    fun aTvThatGoesAwayIsReportedAsDisconnected() {
        val tv = castToNewTv("http://media.example/book/ch1.mp4")
        runFor(2500)
        tv.close()

        // The limit is 30 s here instead of the 20 s default, to leave time for the manager to
        // notice that the TV has gone.
        waitFor("disconnect", 30_000) { !CastingManager.isCasting.value }

        assertTrue(CastingManager.castError.value!!.startsWith("电视已断开连接"))
        assertEquals("电视已断开，已切回手机播放", stopped.single().first)
    }

    @Test
    fun aTvThatRefusesMmupnpsVideoMetadataIsCastThroughUpnpCast() {
        // mmupnp labels every URL as video; this TV takes only audio, so the manager falls back to UPnPCast.
        val tv = castToNewTv("http://media.example/book/ch2.mp3", tvMimes = setOf("audio/mpeg"))

        assertEquals("UPnPCast", CastingManager.activeEngine?.name)
        assertEquals("http://media.example/book/ch2.mp3", tv.uri)
        assertEquals("第1章 Tom & Jerry", tv.title)
        runFor(2500)
        CastingManager.pause()
        waitFor("paused") { tv.transportState == "PAUSED_PLAYBACK" }
        CastingManager.seekTo(120)
        // Checked for equality, not >=: the TV is paused, so its time stays at 120.
        waitFor("app progress at the TV's") { CastingManager.remoteTimeSec.value == 120 }
        CastingManager.stopCasting(false)
        waitFor("stopped") { tv.transportState == "STOPPED" && !CastingManager.isCasting.value }
    }

    /** Lets [ms] of real time pass, running the main looper with its clock kept in step with real time. */
    private fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) step()
    }

    private fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // Checked before each step, so a condition that is already true returns at once, even
            // past the deadline.
            check(System.currentTimeMillis() < end) { "timed out waiting: $what" }
            step()
        }
    }

    /**
     * Set at construction, so the first step advances the looper by all the time since the test
     * class was built.
     */
    private var lastStepMs = System.currentTimeMillis()

    private fun step() {
        Thread.sleep(20)
        val now = System.currentTimeMillis()
        // Advancing by the measured gap rather than a fixed 20 ms keeps the looper's clock in step
        // with real time, even when sleep or the check overruns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStepMs))
        lastStepMs = now
    }
}
