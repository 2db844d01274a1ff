package cn.fenvavia.tiantiantingdu.ui.screens.read

import android.Manifest
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DailySentenceFollowTest {
    @Before
    fun setUp() {
        DailyRecommendCache.clear()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    /** The microphone hears [seconds] of a voice-loud tone, then silence. */
    private fun speak(seconds: Double) {
        val pcm = ByteBuffer.allocate((16000 * seconds).toInt() * 2).order(ByteOrder.LITTLE_ENDIAN)
        while (pcm.hasRemaining()) pcm.putShort((sin(pcm.position() / 2 * 0.12) * 9000).toInt().toShort())
        val heard = ByteBuffer.wrap(pcm.array())
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                val n = minOf(sizeInBytes, heard.remaining())
                if (n == 0) Thread.sleep(5)
                heard.get(audioData, offsetInBytes, n)
                return n
            }
        })
    }

    @Ignore("unfinished: recording does not start after the tap on 点击跟读 under this harness yet")
    @Test
    fun recordScorePublishThenLikeAndPlayOthersInTheSquare() {
        val app = ReadHarness("reader", "read123")
        speak(2.4)
        app.show { RecommendTab() }
        app.click("跟读·2人")
        app.click("点击跟读")
        app.click("点击结束")
        val score = app.waitFor("a score") { (ToastManager.state.value?.message ?: "").removePrefix("得分 ").removeSuffix(" 分").toIntOrNull() }
        assertTrue("a voiced take of the right length scores well: $score", score >= 60)
        assertTrue(app.has("${score}分"))

        app.click("发布跟读")
        app.waitFor("the publish") { ToastManager.state.value?.message?.takeIf { it.startsWith("已提交审核") } }
        app.click("×")
        app.click("跟读广场")
        app.waitFor("my take in the square") { app.find("审核中") }

        // 小听众's published take: like, unlike, play.
        app.click("👍🏻")
        app.waitFor("the like") { app.find("👍 1") }
        app.click("👍 1")
        app.waitFor("the unlike") { app.find("👍🏻 0") }
        app.click("2s")
        app.waitFor("the recording played") { app.served("/media/follow/df-1.wav").takeIf { it > 0 } }
        assertEquals(3L, app.backend.store.find("daily_sentences") { it["guid"] == "ds-0" }!!["follow_count"])
    }
}
