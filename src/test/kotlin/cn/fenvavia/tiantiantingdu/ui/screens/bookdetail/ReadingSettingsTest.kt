package cn.fenvavia.tiantiantingdu.ui.screens.bookdetail

import cn.fenvavia.tiantiantingdu.TianTianTingDuApp
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Alone in its class: the settings keep the preferences of the first app that reads them, as in one process. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockedAudioTrack::class], qualifiers = "w411dp-h891dp")
class ReadingSettingsTest {
    private val player get() = PlayerHub.player

    @Test
    fun readingSettingsAreSavedAndTheSleepTimerStopsPlayback() {
        Ui.signIn()
        Ui.show { ArticleReadingScreen("b-2001", "c-2001-1") }
        Ui.waitFor("playback") { player.isPlaying && Ui.has("The Seeds") }
        Ui.tap(besidePlay(-3)) // ⋯, at the start of the control row
        Ui.tap("字幕显示切换选项")
        Ui.tap("英文")
        assertFalse(Ui.has("小红母鸡找到了一些种子。"))
        val prefs = TianTianTingDuApp.instance.getSharedPreferences("ttd_reading_settings", 0)
        assertEquals("En", prefs.getString("subtitleMode", null))
        Ui.tap("定时关闭")
        Ui.tap("10 分钟")
        assertEquals("T10", prefs.getString("sleepTimer", null))
        Ui.tap("顺序播放")
        assertTrue(Ui.has("单篇循环")) // the chapter plays on until the timer stops it
        repeat(590) { Ui.idle(1000) }
        assertTrue(player.playWhenReady) // (a replay from the start may be buffering)
        Ui.waitFor("the timer's pause") { !player.playWhenReady && ToastManager.state.value?.message == "定时已到，已暂停播放" }
    }
}
